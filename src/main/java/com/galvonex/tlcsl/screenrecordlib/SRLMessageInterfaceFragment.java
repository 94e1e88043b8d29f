package com.galvonex.tlcsl.screenrecordlib;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

//
// Headless fragment that receives the service's messages and hands them to the activity's SRLMessageListener
//
public class SRLMessageInterfaceFragment extends Fragment {
	// Null until the connection is made
	Messenger mService = null;
	final Messenger mMessenger = new Messenger(new MessageInterfaceHandler(this));
	final MessageServiceConnection mConnection = new MessageServiceConnection(this);
	SRLMessageListener mSRLMessageListener = null;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		if (activity instanceof SRLMessageListener)
			mSRLMessageListener = (SRLMessageListener) activity;
		activity.bindService(new Intent(activity, UploadFacebookService.class), mConnection, Context.BIND_AUTO_CREATE);
	}

	@Override
	public void onDetach() {
		if (mService != null) {
			try {
				Message msg = Message.obtain(null, 9002);
				msg.replyTo = mMessenger;
				mService.send(msg);
			} catch (RemoteException e) {
			}
		}
		getActivity().unbindService(mConnection);
		mService = null;
		mSRLMessageListener = null;
		super.onDetach();
	}
}
