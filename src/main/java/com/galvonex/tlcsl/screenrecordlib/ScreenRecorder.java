/*
 * Public and package methods forward recording and upload requests to the control fragment.
 * Results come back through the SRLMessageListener callbacks, which update this object's fields
 * and call the JNIon native methods. State carries across callbacks: the file name and recorded
 * time saved at start and during recording are what the stop report sends. Apart from JNIInit,
 * setup happens only on API level 21 and above; below that, the fragments and mSrlBean stay null.
 */
package com.galvonex.tlcsl.screenrecordlib;

import android.app.Activity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.facebook.AccessToken;

//
// Screen recording control, forwarding recording and upload events to native code
//
public class ScreenRecorder implements SRLMessageListener{
	  // Log tag
	  private static final String LOG_TAG = "ScreenRecorder";
	  
	  // Uploads to this server are not reported to native code
	  private static final String SKIP_SERVER_NAME = "HamiGameAPI";
	  
	  /**
	   * Facebook permission that IsFBAccessable requires to be granted and not declined.
	   */
	  private static final String PERMISSION = "publish_actions";
	  Activity mActivity = null;
	  SRLControlInterfaceFragment mSRLControlInterfaceFragment = null;
	  SRLMessageInterfaceFragment mSRLMessageInterfaceFragment = null;
	  SRLBean mSrlBean = null;
	  String mRecordingFileName = null;
	  String mUploadingFileName = null;
	  String mServerName = null;
	  int mRecordedTime = 0;
	  boolean mIsRecording = false;
	  boolean mIsUploading = false;
	  
	  // Constructor
	  public ScreenRecorder(Activity act){
		  mActivity = act;
		  JNIInit();
		  if(android.os.Build.VERSION.SDK_INT>=21){
			  LayoutInflater inf = mActivity.getLayoutInflater();
			  // The inflated layout supplies the SRLControlInterface and SRLMessageInterface
			  // containers that the transaction below fills.
			  View main_view = inf.inflate(com.talrevex.spacecc.R.layout.activity_main,null);
			  ViewGroup.LayoutParams v_layout = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			  mActivity.addContentView(main_view, v_layout);
			  mSRLControlInterfaceFragment = new SRLControlInterfaceFragment();
			  mSRLMessageInterfaceFragment = new SRLMessageInterfaceFragment();
			  // commit only schedules the transaction, so the fragments are not yet attached when
			  // the constructor returns.
			  mActivity.getFragmentManager().beginTransaction()
			  	.replace(com.talrevex.spacecc.R.id.SRLControlInterface, mSRLControlInterfaceFragment)
			  	.replace(com.talrevex.spacecc.R.id.SRLMessageInterface, mSRLMessageInterfaceFragment)
			  	.commit();
			  mSrlBean = new SRLBean();
			  // Default settings
			  mSrlBean.setUploadFB(false);
			  mSrlBean.setUploadCDN(true);
			  mSrlBean.setUploadMode(2);
			  mSrlBean.setDeleteFile(true);
			  mSrlBean.setMute(false);
		  }
	  }
	  
	  // Callbacks into native code
	  private native void JNIInit();
	  private native void JNIonRecordStart(String fileName);
	  private native void JNIonRecordStop(String fileName, int recorded_time);
	  private native void JNIonUploadStart(String fileName, String serverName);
	  private native void JNIonUploadStop(String fileName, String serverName, boolean isUploadFinished);
	  private native void JNIonError(int errorCode, String errorMessage);
	  
	  /**
	   * False below API level 21. GetUploadSites and SetUploadSite read mSrlBean without a check,
	   * so call them only when this is true.
	   */
	  boolean IsAvailable() { return (mSRLControlInterfaceFragment != null) && (mSRLMessageInterfaceFragment != null); }
	  
	  boolean IsFBAccessable() { 
		  final AccessToken accessToken = AccessToken.getCurrentAccessToken();
		  if(accessToken == null) 
			return false;
		  if(accessToken.getPermissions().contains(PERMISSION) && !accessToken.getDeclinedPermissions().contains(PERMISSION)) 
			return true;
		  return false;
	  }
	  // Bit 1: CDN, bit 2: Facebook
	  int GetUploadSites() {
		  // Example: CDN on and Facebook off gives 1, both on gives 3, neither gives 0.
		  int value = 0;
		  if(mSrlBean.isUploadCDN()) value |= 1;
		  if(mSrlBean.isUploadFB()) value |= 2;
		  return value;
	  }
	  void SetUploadSite(boolean isCDN, boolean isFB) {
		  mSrlBean.setUploadCDN(isCDN); 
		  // The CDN flag is applied as given, but Facebook is enabled only when the current token
		  // holds the permission, and that token is stored in the bean at this moment.
		  if(isFB && IsFBAccessable()){
			  mSrlBean.setFbAccessToken(AccessToken.getCurrentAccessToken());
			  mSrlBean.setUploadFB(true);
		  } else {
			  mSrlBean.setUploadFB(false);
		  }
	  }
	  boolean StartRecord(String appUserId, String userName, String videoName) {
			boolean ret = false;
			if(mSRLControlInterfaceFragment!=null){
				// Example: appUserId "u1", an empty userName and videoName "clip" set the account
				// to "u1" and the video name to "clip-u1". A null userName throws here.
				if(userName.length() == 0 ) userName = appUserId; // fall back to the user id when there is no user name
				mSrlBean.setUserAccount(userName);
				mSrlBean.setAppUserId(appUserId); 
				mSrlBean.setVideoName(videoName+"-"+userName);  
				// These repeat the constructor defaults on every call, so changes made to these
				// three bean fields between recordings do not carry over.
				mSrlBean.setUploadMode(2);
				mSrlBean.setDeleteFile(true);
				mSrlBean.setMute(false);
				int retval = mSRLControlInterfaceFragment.startScreenRecording(mSrlBean, 1);
				Log.d(LOG_TAG,"StartRecord : returnValue="+retval+" userName="+userName+" videoName="+videoName+"\n");	
				// Only a return of 0 from startScreenRecording counts as success.
				if(retval == 0) 
					ret = true;
				else	
					ret = false;
			}else{
				ret = false;
				Log.d(LOG_TAG,"StartRecord : no interface!\n");
			}
			return ret;
	  }
	  public boolean StopRecord() { 
			boolean ret = false;
			if(mSRLControlInterfaceFragment!=null){
				mSRLControlInterfaceFragment.stopScreenRecording();
				// true means the stop request was passed on, not that recording has ended; the end
				// is reported later through onSRLRecordingIsStop.
				ret = true;
				Log.d(LOG_TAG,"StopRecord.\n");
			}else{
				ret = false;
				Log.d(LOG_TAG,"StopRecord: no interface!\n");
			}
			return ret;		
	  }
	  public boolean StartUpload() { 
		  // Start file uploading
		  boolean ret = false;
		  if(mSRLControlInterfaceFragment!=null){
			mSRLControlInterfaceFragment.startUploading();
		  	ret = true;
		  }
		  return ret;
	  }
	  public boolean StopUpload() {
		  boolean ret = false;
		  if(mSRLControlInterfaceFragment!=null){
			mSRLControlInterfaceFragment.stopUploading();
			ret = true;
		  }
		return ret;  
	  }	  

	  //--------------------------------------------- 錄影和上傳回應者 -----------------------
	@Override
	public void onSRLRecordingIsStart(String fileNameString) {
		mRecordingFileName = fileNameString;
		mIsRecording = true;
		// Resetting to 0 means a stop that arrives before any progress message reports a recorded
		// time of 0.
		mRecordedTime = 0;
		Log.d(LOG_TAG,"onSRLRecordingIsStart("+fileNameString+")\n");
		JNIonRecordStart(fileNameString);
	}

	@Override
	public void onSRLRecordingInfoReceive(String fileNameString, long startTimeLong, int recordTimeInt) {
		// Each progress message overwrites the value; the last one received is what
		// onSRLRecordingIsStop sends to native code.
		mRecordedTime = recordTimeInt;
		Log.d(LOG_TAG,"onSRLRecordingInfoReceive("+fileNameString+", "+startTimeLong+", "+recordTimeInt+")\n");
	}

	@Override
	public void onSRLRecordingIsStop() {
		mIsRecording = false;
		Log.d(LOG_TAG,"onSRLRecordingIsStop()\n");
		// The stop message carries no file name, so the name saved by onSRLRecordingIsStart is
		// used.
		JNIonRecordStop(mRecordingFileName, mRecordedTime);
	}

	@Override
	public void onSRLUploadingIsStart(String serverNameString, String fileNameString) {
		mServerName = serverNameString;
		mUploadingFileName = fileNameString;
		mIsUploading = true;
		Log.d(LOG_TAG,"onSRLUploadingIsStart("+serverNameString+", "+fileNameString+")\n");
		// Uploads to SKIP_SERVER_NAME are still tracked but never reach native code. Stop and
		// finish apply the same check.
		if (serverNameString.equals(SKIP_SERVER_NAME) == false) 
			JNIonUploadStart(fileNameString, serverNameString);
	}

	@Override
	public void onSRLUploadingInfoReceive(String serverNameString, String fileNameString, long fileSizeLong,
			long totalBytesTransferredLong) {
		Log.d(LOG_TAG,"onSRLUploadingInfoReceive("+serverNameString+", "+fileNameString+", "+fileSizeLong+", "+totalBytesTransferredLong+")\n");
	}

	@Override
	public void onSRLUploadingIsStop(String serverNameString) {
		mIsUploading = false;
		Log.d(LOG_TAG,"onSRLUploadingIsStop("+serverNameString+")\n");
		if (serverNameString.equals(SKIP_SERVER_NAME) == false) 
			JNIonUploadStop(mUploadingFileName, serverNameString, false);		
	}

	@Override
	public void onSRLUploadingIsFinish(String serverNameString, String fileNameString) {
		mIsUploading = false;
		Log.d(LOG_TAG,"onSRLUploadingIsFinish("+serverNameString+", "+fileNameString+")\n");
		if (serverNameString.equals(SKIP_SERVER_NAME) == false) 
			JNIonUploadStop(fileNameString, serverNameString, true);
	}

	@Override
	public void onSRLError(int errorCodeInt, String errorMessageString) {
		Log.d(LOG_TAG,"onSRLError("+errorCodeInt+", "+errorMessageString+")\n");
		JNIonError(errorCodeInt, errorMessageString);			
	}
}
