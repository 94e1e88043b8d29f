/*
 * Stand-in for the push client library's GCMBaseIntentService: the IntentService that gets the push
 * host's broadcasts from GCMBroadcastReceiver, keeps the registration id and calls the app's callbacks. A
 * registration the host can't serve now is asked for again at once when onRecoverableError answers true.
 */
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

public abstract class GCMBaseIntentService extends IntentService {
	private final String[] mSenderIds;

	protected GCMBaseIntentService(String... senderIds) {
		super("GCMIntentService-" + TextUtils.join(",", senderIds));
		mSenderIds = senderIds;
	}

	// The ids a registration is retried with: those given to the constructor, unless the app answers others.
	protected String[] getSenderIds(Context context) {
		return mSenderIds;
	}

	protected abstract void onRegistered(Context context, String registrationId);

	protected abstract void onUnregistered(Context context, String registrationId);

	protected abstract void onMessage(Context context, Intent intent);

	protected abstract void onDeletedMessages(Context context, int total);

	protected abstract void onError(Context context, String errorId);

	protected boolean onRecoverableError(Context context, String errorId) {
		return true;
	}

	@Override
	protected final void onHandleIntent(Intent intent) {
		Context context = getApplicationContext();
		if (GCMRegistrar.ACTION_REGISTRATION.equals(intent.getAction())) {
			String regId = intent.getStringExtra("registration_id");
			String error = intent.getStringExtra("error");
			if (regId != null) {
				GCMRegistrar.setRegistrationId(context, regId);
				onRegistered(context, regId);
			} else if (intent.getStringExtra("unregistered") != null) {
				onUnregistered(context, GCMRegistrar.setRegistrationId(context, null));
			} else if ("SERVICE_NOT_AVAILABLE".equals(error)) {
				if (onRecoverableError(context, error)) {
					GCMRegistrar.register(context, getSenderIds(context));
				}
			} else {
				onError(context, error);
			}
		} else if (GCMRegistrar.ACTION_RECEIVE.equals(intent.getAction())) {
			if ("deleted_messages".equals(intent.getStringExtra("message_type"))) {
				onDeletedMessages(context, Integer.parseInt(intent.getStringExtra("total_deleted")));
			} else {
				onMessage(context, intent);
			}
		}
	}
}
