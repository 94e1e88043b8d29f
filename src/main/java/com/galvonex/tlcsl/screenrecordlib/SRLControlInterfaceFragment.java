package com.galvonex.tlcsl.screenrecordlib;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

//
// Headless fragment that asks for the screen capture and sends the recording and upload commands to the service
//
public class SRLControlInterfaceFragment extends Fragment {
	// Null until the connection is made
	Messenger mService = null;
	final Messenger mMessenger = new Messenger(new ControlMessageHandler(this));
	final ControlServiceConnection mConnection = new ControlServiceConnection(this);
	MediaProjection mMediaProjection = null;
	SRLBean mSrlBean = null;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		activity.bindService(new Intent(activity, UploadFacebookService.class), mConnection, Context.BIND_AUTO_CREATE);
	}

	@Override
	public void onDetach() {
		sendToService(Message.obtain(null, 9002));
		getActivity().unbindService(mConnection);
		mService = null;
		super.onDetach();
	}

	/**
	 * Shows the system's screen capture screen; the recording starts on its OK. Returns 0 when the
	 * screen was asked for, non-zero while the service is not connected.
	 */
	public int startScreenRecording(SRLBean bean, int requestCode) {
		if (mService == null)
			return -1;
		mSrlBean = bean;
		MediaProjectionManager manager = (MediaProjectionManager) getActivity().getSystemService(Context.MEDIA_PROJECTION_SERVICE);
		startActivityForResult(manager.createScreenCaptureIntent(), requestCode);
		return 0;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled capture screen records nothing.
		if (resultCode != Activity.RESULT_OK || mSrlBean == null)
			return;
		MediaProjectionManager manager = (MediaProjectionManager) getActivity().getSystemService(Context.MEDIA_PROJECTION_SERVICE);
		mMediaProjection = manager.getMediaProjection(resultCode, data);
		Bundle b = new Bundle();
		b.putString("VideoName", mSrlBean.getVideoName());
		b.putString("UserAccount", mSrlBean.getUserAccount());
		b.putString("AppUserId", mSrlBean.getAppUserId());
		b.putBoolean("Mute", mSrlBean.isMute());
		b.putInt("UploadMode", mSrlBean.getUploadMode());
		b.putBoolean("DeleteFile", mSrlBean.isDeleteFile());
		b.putBoolean("UploadCDN", mSrlBean.isUploadCDN());
		b.putBoolean("UploadFB", mSrlBean.isUploadFB());
		if (mSrlBean.getFbAccessToken() != null)
			b.putString("FbAccessToken", mSrlBean.getFbAccessToken().getToken());
		Message msg = Message.obtain(null, 8001, mMediaProjection);
		msg.setData(b);
		sendToService(msg);
	}

	public void stopScreenRecording() {
		sendToService(Message.obtain(null, 8002));
	}

	public void startUploading() {
		Message msg = Message.obtain(null, 8011);
		Bundle b = new Bundle();
		b.putBoolean("isCheckUpload", true);
		msg.setData(b);
		sendToService(msg);
	}

	public void stopUploading() {
		sendToService(Message.obtain(null, 6002));
	}

	private void sendToService(Message msg) {
		if (mService == null)
			return;
		try {
			msg.replyTo = mMessenger;
			mService.send(msg);
		} catch (RemoteException e) {
		}
	}
}
