/*
 * Does for messageFragment what ControlServiceConnection does for the control fragment. It stores
 * a Messenger around the binder in mService and sends code 9001 with replyTo set to mMessenger,
 * dropping any RemoteException. On disconnect it sets mService back to null, so senders must check
 * it first.
 */
package com.galvonex.tlcsl.screenrecordlib;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

class MessageServiceConnection implements ServiceConnection {
    final SRLMessageInterfaceFragment messageFragment;

    MessageServiceConnection(SRLMessageInterfaceFragment fg) {
    	messageFragment = fg;
    }

    public void onServiceConnected(ComponentName className, IBinder service) {
        messageFragment.mService = new Messenger(service);
        try {
            // Register this fragment's messenger as a client of the service
            Message msg = Message.obtain(null, 9001);
            msg.replyTo = messageFragment.mMessenger;
            messageFragment.mService.send(msg);
        } catch (RemoteException e) {
        }
    }

    public void onServiceDisconnected(ComponentName className) {
    	messageFragment.mService = null;
    }

}
