/*
 * Receives Google Cloud Messaging callbacks. Registration is only logged, and unregistration also
 * clears the library's registered-on-server flag. GameActivity reads the registration id itself
 * and passes it to native code. A message with a "text" extra becomes a notification that opens
 * GameActivity carrying the text as NotificationMessage, which GameActivity.onNewIntent forwards
 * to native code. Errors and deleted-message counts are only logged.
 */
package com.talrevex.spacecc;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;
import com.google.android.gcm.GCMRegistrar;

public class GCMIntentService extends GCMBaseIntentService {

    private static final String TAG = "GCMIntentService";

    public GCMIntentService() {
        super();
    }

    // The library registers, and retries a registration, with these ids.
    @Override
    protected String[] getSenderIds(Context context) {
        // The sender id comes from a string resource; GameActivity registers with the same
        // resource.
        return new String[] { context.getString(R.string.gcmSenderId) };
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.google.android.gcm.GCMBaseIntentService#onRegistered(android.content.Context, java.lang.String)
     */
    @Override
    protected void onRegistered(Context context, String regId) {
        Log.i(TAG, "onRegistered, regId: " + regId);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.google.android.gcm.GCMBaseIntentService#onUnregistered(android.content.Context, java.lang.String)
     */
    @Override
    protected void onUnregistered(Context context, String regId) {
        Log.i(TAG, "onUnregistered, regId: " + regId);
    	// Clearing this flag makes the library treat the app as not yet known to the server.
    	GCMRegistrar.setRegisteredOnServer(context, false);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.google.android.gcm.GCMBaseIntentService#onMessage(android.content.Context, android.content.Intent)
     */
    @Override
    protected void onMessage(Context context, Intent intent) {
    	Bundle bundle = intent.getExtras();
    	String text = null;
    	if (bundle != null)
    	{
    		try {
				// A "text" extra that is not a String throws ClassCastException, which is
				// swallowed, so no notification appears.
				text = (String) bundle.get("text");
				
				if (text != null)
				{
					generateNotification(context, "Space Cupcake", text);
				}
				
			} catch (Exception e) {
				// do nothing.
			}
    	}
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.google.android.gcm.GCMBaseIntentService#onDeletedMessages(android.content.Context, int)
     */
    @Override
    protected void onDeletedMessages(Context context, int total) {
        Log.i(TAG, "onDeletedMessages, total:" + total);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.google.android.gcm.GCMBaseIntentService#onError(android.content.Context, java.lang.String)
     */
    @Override
    public void onError(Context context, String errorId) {
        Log.i(TAG, "onError: " + errorId);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.google.android.gcm.GCMBaseIntentService#onRecoverableError(android.content.Context, java.lang.String)
     */
    @Override
    protected boolean onRecoverableError(Context context, String errorId) {
        // log message
        Log.i(TAG, "onRecoverableError: " + errorId);
        // Returning the base class result keeps the library's default retry decision.
        return super.onRecoverableError(context, errorId);
    }

    /**
     * Issues a notification to inform the user that server has sent a message.
     */
    private static void generateNotification(Context context, String title, String msg) {
        NotificationManager notificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        Intent notificationIntent = new Intent(context, GameActivity.class);
        // CLEAR_TOP with SINGLE_TOP reuses a running GameActivity, delivering the intent to
        // onNewIntent instead of starting a second copy.
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
        		Intent.FLAG_ACTIVITY_SINGLE_TOP);
        notificationIntent.putExtra("NotificationMessage", msg);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and rewrites its
        // extras, so tapping an older notification carries the latest message.
        PendingIntent intent = PendingIntent.getActivity(context, 0,
                notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        
        Notification notification = new NotificationCompat.Builder(context)
				.setContentTitle(title).setContentText(msg)
				.setContentIntent(intent)
				.setSmallIcon(R.drawable.icon).build();
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        // Fixed id 0, so each new push replaces the one before.
        notificationManager.notify(0, notification);
    }

}
