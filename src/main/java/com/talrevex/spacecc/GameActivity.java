/*
 * Native game activity that loads the SpaceCC library, builds the Java proxies, and relays
 * lifecycle events, activity results, key events and push notification data to them and to native
 * code. onCreate builds every proxy before the locale is sent and before any notification message
 * in the launch intent is forwarded. onStart registers for push messages, and onResume rebuilds
 * the purchase manager when its helper is gone. Screen recorder listener callbacks are passed
 * straight to the ScreenRecorder.
 */
package com.talrevex.spacecc;

import android.app.AlertDialog;
import android.app.NativeActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;

import com.galvonex.tlcsl.screenrecordlib.SRLMessageListener;
import com.galvonex.tlcsl.screenrecordlib.ScreenRecorder;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.android.gcm.GCMRegistrar;
import com.talrevex.common.BLEStepCounterProxy;
import com.talrevex.common.CameraDialogProxy;
import com.talrevex.common.EmailSenderProxy;
import com.talrevex.common.FBFriendFetcherProxy;
import com.talrevex.common.HTTPRequestProxy;
import com.talrevex.common.IAPManagerProxy;
import com.talrevex.common.InternetStateProxy;
import com.talrevex.common.MotionSensorProxy;
import com.talrevex.common.ShapeFontAndroid;
import com.talrevex.common.SoftKeyboardProxy;
import com.talrevex.common.WebViewDialogProxy;
import com.talrevex.common.XMLBackupProxy;

public class GameActivity extends NativeActivity implements SRLMessageListener {
	private ShapeFontAndroid mDefaultShapeFont;
	private SoftKeyboardProxy mSoftKeyboard;
	private AppNotifProxy mAppNotifProxy;
	private HTTPRequestProxy mHttpRequestProxy;
	private WebViewDialogProxy mWebViewDialogProxy;
	private InternetStateProxy mInternetStateProxy;
	private EmailSenderProxy mEmailSenderProxy;
	private MotionSensorProxy mMotionSensorProxy;
	private CameraDialogProxy mCameraDialogProxy;
	private BLEStepCounterProxy mBLEStepCounterProxy;
	private ScreenRecorder mScreenRecorder;
	private IAPManagerProxy mIAPManager;
	public FBFriendFetcherProxy mFBFriendFetcher;

	
	static {
		// Loaded in the static initializer so the native methods below resolve before any instance
		// runs.
		System.loadLibrary("SpaceCC");
	}
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mDefaultShapeFont = new ShapeFontAndroid();
		mFBFriendFetcher = new FBFriendFetcherProxy(this, savedInstanceState);
		mIAPManager = new IAPManagerProxy(this, getString(R.string.iabPublicKey));
		mHttpRequestProxy = new HTTPRequestProxy();
		// SoftKeyboardProxy sets the window content view to a layout holding its hidden text
		// field.
		mSoftKeyboard = new SoftKeyboardProxy(this);
		mAppNotifProxy = new AppNotifProxy(this);
		mWebViewDialogProxy = new WebViewDialogProxy(this, 
				getString(R.string.webview_loading), 
				getResources().getDrawable(R.drawable.webdialog_close));
		mInternetStateProxy = new InternetStateProxy(this);
		mEmailSenderProxy = new EmailSenderProxy(this);
		mMotionSensorProxy = new MotionSensorProxy(this, true, true);
		mCameraDialogProxy = new CameraDialogProxy(this);
		mBLEStepCounterProxy = new BLEStepCounterProxy(this);
		mScreenRecorder = new ScreenRecorder(this);
		
		// Kept in no field; its constructor passes the storage path and device ids to native code.
		new XMLBackupProxy(this, "mdbs.spacecc");
		
		JNISetLocale(this.getResources().getConfiguration().locale.getLanguage(), getUserCountry());
		// A cold start from a push notification carries its message in the launch intent, so it
		// goes through the same path as a later onNewIntent.
		onNewIntent(getIntent());
	}

	/**
	 * Country comes from the SIM, then, on non-CDMA phones, from the network, each accepted only
	 * as a two-letter code; otherwise, or if telephony throws, the locale's country is used, which
	 * may be empty.
	 */
	public String getUserCountry() {
		String country;
		try {
			final TelephonyManager tm = (TelephonyManager) this
					.getSystemService(Context.TELEPHONY_SERVICE);
			country = tm.getSimCountryIso();

			if (country != null && country.length() == 2) // SIM country code is
															// available
			{
				return country;
			} else if (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_CDMA) // not a CDMA phone
			{
				country = tm.getNetworkCountryIso();
				if (country != null && country.length() == 2) // network country
																// code is
																// available
				{
					return country;
				}
			}
		}

		catch (Exception e) {
		}

		country = this.getResources().getConfiguration().locale.getCountry();
		return country;
	}

	/**
	 * Releases the purchase manager and step counter before the base class tears down the native
	 * activity.
	 */
	public void onDestroy() {
		if (mIAPManager != null)
		{
			mIAPManager.deinit();
		}
		
		if (mBLEStepCounterProxy != null)
		{
			mBLEStepCounterProxy.Deinit();
		}

		super.onDestroy();
	}
	
	public void onStart() {
		super.onStart();
		
		Uri target = getIntent().getData();
		if (target != null && target.getScheme().equals("spacecc")
				&& (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
			// In a debuggable build, a launch URL "spacecc://<host>" switches the game to that test server.
			JNISetTestServer(target.getHost());
		}
		
		// Runs on every start, so a registration id obtained since the last start reaches native
		// code here.
		registerGCM();
		EasyTracker.getInstance(this).activityStart(this);
    }
  
	/**
	 * Stops the analytics tracking begun in onStart.
	 */
	public void onStop() {
        super.onStop();       
        
        if (mFBFriendFetcher != null) {
        	mFBFriendFetcher.onActivityStop();
        }
        EasyTracker.getInstance(this).activityStop(this);
    }
	
    public void onResume() {
    	super.onResume();
    	
    	// mIAPManager is set in onCreate, which runs before onResume; a null helper leads to a new
    	// manager and an explicit init.
    	if (mIAPManager.mHelper == null)
    	{
    		mIAPManager = new IAPManagerProxy(this, getString(R.string.iabPublicKey));
    		mIAPManager.init();
    	}
    	
    	if (mFBFriendFetcher != null) {
    		mFBFriendFetcher.handleIncomingURL();
    	}
    }
    
	public void onPause() {
		super.onPause();
	}
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode,
            Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        
        // Each result goes to the friend fetcher, to the purchase helper when present, and to the
        // step counter.
        if (mFBFriendFetcher != null) {
        	mFBFriendFetcher.onActivityResult(requestCode, resultCode, data);
        }
        
        if (mIAPManager.mHelper != null)
        {
            mIAPManager.mHelper.handleActivityResult(requestCode, resultCode, data);
        }

        if (mBLEStepCounterProxy != null)
        {
        	mBLEStepCounterProxy.onActivityResult(requestCode, resultCode, data);
        }
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState) {
      super.onSaveInstanceState(outState);
      
      if (mFBFriendFetcher != null) {
    	  mFBFriendFetcher.onSaveInstanceState(outState);
      }
	}
    
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// The window and its views get the key first; only a key they leave unhandled reaches the
		// checks below.
		boolean consumed = true;
		if (!getWindow().superDispatchKeyEvent(event)) {
			// Back on press opens a yes/no dialog, and yes finishes the activity; other unhandled
			// keys return false for default handling.
			if (event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
				new AlertDialog.Builder(this)
				    .setMessage(R.string.exitgame)
				    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
				        @Override
				        public void onClick(DialogInterface dialog, int which) {
				        	GameActivity.this.finish();
				        }
				    })
				    .setNegativeButton(R.string.no, null)
				    .show();				
			} else {
				consumed = false;
			}
		}
		
		return consumed;
	}
	
	
	@Override
	public void onNewIntent(Intent intent) {
		Bundle bundle = intent.getExtras();
		// GCMIntentService.generateNotification puts this key; intents without it are ignored.
		if (bundle != null && bundle.containsKey("NotificationMessage")) {
			String msg = bundle.getString("NotificationMessage");
			JNIOnReceivePushNotifMessage(msg);
		}
	}
	
	private void registerGCM() {
		// Make sure the device has the proper dependencies.
	    try {
	    	GCMRegistrar.checkDevice(this);
		    // Make sure the manifest was properly set.
		    GCMRegistrar.checkManifest(this);
		    String registerId = GCMRegistrar.getRegistrationId(this);
		    // An empty id means no registration yet: register asynchronously, and
		    // GCMIntentService.onRegistered receives the id, which reaches native code on a later
		    // onStart.
		    if ("".equals(registerId)) {
		      GCMRegistrar.register(this, getString(R.string.gcmSenderId));
		    } else {
		    	JNISetPushNotifToken(registerId);
		    }
	    } catch (Exception e) {
	    	// Ignore GCM register failed, like when Google Play not installed.
	    	e.printStackTrace();
	    }
	}

	/**
	 * Each SRL listener callback below forwards its arguments unchanged to the ScreenRecorder
	 * built in onCreate.
	 */
	@Override
	public void onSRLRecordingIsStart(String fileNameString) {
		mScreenRecorder.onSRLRecordingIsStart(fileNameString);
	}


	@Override
	public void onSRLRecordingInfoReceive(String fileNameString, long startTimeLong, int recordTimeInt) {
		mScreenRecorder.onSRLRecordingInfoReceive(fileNameString, startTimeLong, recordTimeInt);
	}


	@Override
	public void onSRLRecordingIsStop() {
		mScreenRecorder.onSRLRecordingIsStop();
	}


	@Override
	public void onSRLUploadingIsStart(String serverNameString, String fileNameString) {
		mScreenRecorder.onSRLUploadingIsStart(serverNameString, fileNameString);
	}


	@Override
    public void onSRLUploadingInfoReceive
    		  (String serverNameString, String fileNameString, long fileSizeLong, long totalBytesTransferredLong) {
		mScreenRecorder.onSRLUploadingInfoReceive(serverNameString, fileNameString, fileSizeLong, totalBytesTransferredLong);
	}


	@Override
	public void onSRLUploadingIsStop(String serverNameString) {
		mScreenRecorder.onSRLUploadingIsStop(serverNameString);
	}


	@Override
	public void onSRLUploadingIsFinish(String serverNameString, String fileNameString) {
		mScreenRecorder.onSRLUploadingIsFinish(serverNameString, fileNameString);
	}


	@Override
	public void onSRLError(int errorCodeInt, String errorMessageString) {
		mScreenRecorder.onSRLError(errorCodeInt, errorMessageString);
	}
	
	/**
	 * Native entry points implemented in the SpaceCC library.
	 */
	private native void JNISetLocale(String language, String country);
	private native void JNISetTestServer(String host);
	private native void JNIOnReceivePushNotifMessage(String msg);
    private native void JNISetPushNotifToken(String regId);
}
