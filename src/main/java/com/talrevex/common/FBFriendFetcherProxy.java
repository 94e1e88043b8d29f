/*
 * Bridges the Facebook Android SDK and native code through JNI. The constructor initializes the
 * native side and the SDK, then registers the login, share and invite callbacks on one
 * CallbackManager; each callback reports its outcome to a native method. The hosting activity must
 * forward onActivityResult, or those callbacks never fire. Graph requests for the profile, the
 * friend list and incoming app requests run with executeBatchAndWait, which blocks the calling
 * thread. Dialogs are posted to a Handler bound to the constructing thread. mMeId, which updateMe
 * sets, is required later by notificationClear to build the id it deletes.
 */
package com.talrevex.common;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookRequestError;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.Sharer;
import com.facebook.share.model.AppInviteContent;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.AppInviteDialog;
import com.facebook.share.widget.ShareDialog;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FBFriendFetcherProxy {

	private final static String LOG_TAG = "FBFriendFetcher";

	/**
	 * Single manager shared by the login, share and invite callbacks; onActivityResult routes
	 * dialog and login results through it.
	 */
	private CallbackManager mCallbackManager;
	private ShareDialog mShareDialog;
	private AppInviteDialog mInviteDialog;
	
	private Activity mActivity;
	/**
	 * Graph id of the current user, set only when updateMe gets a JSON response, and null until
	 * then; notificationClear does nothing while it is null.
	 */
	private String mMeId;
	/**
	 * Created with no Looper argument, so it binds to the thread that constructs this proxy, and
	 * posted dialog shows run on that thread.
	 */
	private Handler mHandler = new Handler();
	
	public FBFriendFetcherProxy(Activity activity, Bundle savedInstanceState) {
		mActivity = activity;
		
        // Native initialization runs before any SDK callback is registered, so the native side
        // exists before any JNIon* call can reach it.
        JNIInit();

        // The SDK must be initialized before the CallbackManager and the dialogs below are
        // created.
        FacebookSdk.sdkInitialize(activity.getApplicationContext());

        mCallbackManager = CallbackManager.Factory.create();

        LoginManager.getInstance().registerCallback(mCallbackManager,
                new FacebookCallback<LoginResult>() {
					@Override
					public void onSuccess(LoginResult loginResult) {
						// Sends the SDK's current token rather than reading it from loginResult;
						// if that token is null, native is not told.
						AccessToken accessToken = AccessToken.getCurrentAccessToken();
						if (accessToken != null) {
							JNIonLogin(accessToken.getToken());
						}
					}

					@Override
					public void onCancel() {
						// Cancel sends an empty token and clears the cached token, so that a later
						// login() call, which only acts when there is no token, starts a fresh
						// login.
						JNIonLogin("");	
						AccessToken.setCurrentAccessToken(null);
					}
					
					@Override
					public void onError(FacebookException exception) {
						Log.d(LOG_TAG, "LoginResult.onError()  exception=" + exception.toString());
						// A login error is reported as a logout, and the token is cleared for the
						// same reason as on cancel.
						JNIonLogout();
						AccessToken.setCurrentAccessToken(null);
					}
		});
        
        mShareDialog = new ShareDialog(mActivity);
        mShareDialog.registerCallback(mCallbackManager, new FacebookCallback<Sharer.Result>() {
			@Override
			public void onSuccess(Sharer.Result shareResult) {
				// A share success reports true and an error reports false; a cancel reports
				// nothing to native.
				JNIonStoryPosted(true);
			}

			@Override
			public void onCancel() {
			}

			@Override
			public void onError(FacebookException exception) {
				Log.d(LOG_TAG, "ShareDialog.onError()  exception=" + exception.toString());
				JNIonStoryPosted(false);
			}
        	
        });
        
        mInviteDialog = new AppInviteDialog(mActivity);
        mInviteDialog.registerCallback(mCallbackManager, new FacebookCallback<AppInviteDialog.Result>() {
			@Override
			public void onSuccess(AppInviteDialog.Result inviteResult) {
				// Success and error both report null request ids, so native cannot tell them apart
				// from this call; a cancel reports nothing.
				JNIonRequestSent(null);
			}
			
			@Override
			public void onCancel() {
			}
			
			@Override
			public void onError(FacebookException exception) {
				Log.d(LOG_TAG, "AppInviteDialog.onError()  exception=" + exception.toString());
				JNIonRequestSent(null);
			}
		});
	}

	/**
	 * Must be called from the activity's own onActivityResult, or none of the registered callbacks
	 * will fire.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (mCallbackManager != null) {
			mCallbackManager.onActivityResult(requestCode, resultCode, data);
		}
	}
	
	public void onSaveInstanceState(Bundle outState) {
	}

	public void onActivityStop() {
	}

	/**
	 * Restores a session from the token the SDK has cached; with no token, native gets no call.
	 */
	public void loginWithCachedToken() {
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        if (accessToken != null) {
        	JNIonLogin(accessToken.getToken());
        }		
	}
	
	public void updateMe() {
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        if (accessToken != null) {
            Bundle params = new Bundle();

            params.putString("fields", "name, picture, birthday");
            
            GraphRequest request = new GraphRequest(
            	accessToken,
                "me",
                params,
                null,
                new GraphRequest.Callback() {
                    public void onCompleted(GraphResponse response) {
                    	JSONObject jsonObject = response.getJSONObject();
                    	FacebookRequestError error = response.getError();
                    	if (jsonObject != null) {
                    		String id = null;
                    		String name = null;
                    		String picture_url = null;
                    		String birthday = null;
                    		
    						// The fields are read in the order name, id, picture, birthday in one
    						// try block, so a missing field leaves it and every later field null.
    						// Example: no birthday gives all but birthday; no name makes all four
    						// null, including mMeId.
    						try {
								name = jsonObject.getString("name");
	    						id = jsonObject.getString("id");
	    						picture_url = jsonObject.getJSONObject("picture").
	    								getJSONObject("data").getString("url");
	    						birthday = jsonObject.getString("birthday");
							} catch (JSONException e) {
							}

    						Log.d(LOG_TAG, "updateMe: id=" + id + " name=" + name + " picture=" + picture_url);
    						mMeId = id;
    						JNIonMeUpdate(id, name, picture_url, birthday);
                    	} else if (error != null){
                    		Log.d(LOG_TAG, String.format("updateMe Error: %s", error.getErrorMessage()));
                    		JNIonMeUpdate(null, null, null, null);
                    	} else {
                    		Log.d(LOG_TAG, "updateMe: no response");
                    		JNIonMeUpdate(null, null, null, null);
                    	}
                    }
            });
            // Blocks the calling thread until the network request completes.
            GraphRequest.executeBatchAndWait(request);
        }
	}
	
	public void updateFriendList() {
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        if (accessToken != null) {
            Bundle params = new Bundle();

            params.putString("fields", "name, picture, birthday");
            
            GraphRequest request = new GraphRequest(
                accessToken,
                "me/friends",
                params,
                null,
                new GraphRequest.Callback() {
                    public void onCompleted(GraphResponse response) {
                    	JSONObject json = response.getJSONObject();
                    	FacebookRequestError error = response.getError();
                    	if (json != null) {
                    		try {
								// If the "data" array is missing, the outer catch reports all-null
								// arrays.
								JSONArray jsonArray = json.getJSONArray("data");
								Log.d(LOG_TAG, "friends count: " + jsonArray.length());
								String[] array_id = new String[jsonArray.length()];
								String[] array_name = new String[jsonArray.length()];
								String[] array_picurl = new String[jsonArray.length()];
								String[] array_birthday = new String[jsonArray.length()];
								// id and name are required for each friend: if either is missing,
								// the whole list fails through the outer catch. picture and
								// birthday are optional and stay null. Example: with three friends
								// where the second has no birthday, all arrays have length 3 and
								// array_birthday[1] is null.
								for (int i = 0; i < jsonArray.length(); ++i) {
									JSONObject jsonObject = jsonArray.getJSONObject(i);
									array_id[i] = jsonObject.getString("id");
									array_name[i] = jsonObject.getString("name");
									try { 
										array_picurl[i] = jsonObject.getJSONObject("picture").
											getJSONObject("data").getString("url");
									} catch(JSONException e) {
										
									}
									try {
										array_birthday[i] = jsonObject.getString("birthday");
									} catch(JSONException e) {
										
									}
									Log.d(LOG_TAG, "updateFriendList: id=" + array_id[i] 
											+ " name=" + array_name[i]
											+ " picture=" + array_picurl[i]
											+ " birthday=" + array_birthday[i]);
								}
	    						JNIonFriendsUpdate(array_id, array_name, array_picurl, array_birthday);
							} catch (JSONException e) {
								Log.d(LOG_TAG, "updateFriendList: parsing JSON failed!");
								JNIonFriendsUpdate(null, null, null, null);
							}
                    	} else if (error != null) {
                    		Log.d(LOG_TAG, String.format("updateFriendList Error: %s", error.getErrorMessage()));
                    		JNIonFriendsUpdate(null, null, null, null);
                    	} else {
                    		Log.d(LOG_TAG, "updateFriendList: no response");
                    		JNIonFriendsUpdate(null, null, null, null);
                    	}
                    }
            });
            GraphRequest.executeBatchAndWait(request);
        }
	}

	/**
	 * Only logs out and notifies native when a token exists, so calling it with no token produces
	 * no callback.
	 */
	public void logout() {
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        if (accessToken != null) {
        	LoginManager.getInstance().logOut();
        	JNIonLogout();
        }
	}

	/**
	 * Starts login only when no token is cached and asks for publish_actions; the result comes
	 * back through the constructor's callback once onActivityResult is forwarded.
	 */
	public void login() {
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        if (accessToken == null) {
    		LoginManager.getInstance().logInWithPublishPermissions(mActivity,
    				Arrays.asList("publish_actions"));
        }
	}
	
	/**
	 * Needs a current token; if AppInviteDialog can show, the dialog is shown with default
	 * AppInviteContent, and its result comes back through JNIonRequestSent.
	 */
	public void sendRequest(String text, String data, String recipient_id, boolean sendToSuggested) {
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        if (accessToken != null) {
            Bundle params = new Bundle();

        	if (text != null && !text.isEmpty()) {
        		params.putString("message", text);
        	}
        	if (data != null && !data.isEmpty()) {
        		params.putString("data", data);
        	}
        	if (recipient_id != null) {
        		// When a recipient is given, sendToSuggested picks the app_non_users filter
        		// instead of addressing that recipient with "to".
        		if (sendToSuggested) {
        			params.putString("filters", "app_non_users");
        		} else {
        			params.putString("to", recipient_id);
        		}
        		params.putString("frictionless", "1");
        	}

        	if (AppInviteDialog.canShow()) {
        		// Posted so that show() runs on the Handler's thread instead of the caller's
        		// thread.
        		mHandler.post(new Runnable() {
					@Override
					public void run() {
						AppInviteContent content = new AppInviteContent.Builder().build();
		        		mInviteDialog.show(content);
					}
				});
        	}
        }
	}
	
	/**
	 * link, picture_url, name, caption and description must be non-null because isEmpty is called
	 * on them directly; only recipientId may be null.
	 */
	public void publishStory(String link, String picture_url, String name, 
			String caption, String description, String recipientId, boolean showDialog) {
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        if (accessToken != null) {
        	Bundle params = new Bundle();
        	
        	if (!link.isEmpty()) {
        		params.putString("link", link);
        	}
        	if (!picture_url.isEmpty()) {
        		params.putString("picture", picture_url);
        	}
        	if (!name.isEmpty()) {
        		params.putString("name",  name);
        	}
        	if (!caption.isEmpty()) {
        		params.putString("caption", caption);
        	}
        	if (!description.isEmpty()) {
        		params.putString("description", description);
        	}
        	if (recipientId != null && !recipientId.isEmpty()) {
        		params.putString("to", recipientId);
        	}

        	// caption and description are joined with no separator, so "Hi" and "there" become
        	// "Hithere".
        	final ShareLinkContent linkContent = new ShareLinkContent.Builder()
	           .setContentUrl(Uri.parse(link))
	           .setImageUrl(Uri.parse(picture_url))
	           .setContentTitle(name)
	           .setContentDescription(caption + description)
	           .build();

        	// If the dialog cannot show link content, nothing is shown and native gets no
        	// JNIonStoryPosted call.
        	if (ShareDialog.canShow(ShareLinkContent.class)) {
        		mHandler.post(new Runnable() {
					@Override
					public void run() {
		        		mShareDialog.show(linkContent);
					}
				});
        	}
        }
	}
	
	/**
	 * Reads the request_ids query parameter of the launching intent's data URI. Example: "123,
	 * 456" splits and trims to "123" and "456", and each one is fetched.
	 */
	public void handleIncomingURL() {
		Uri targetURL = mActivity.getIntent().getData();
		if (targetURL != null) {
            Log.d(LOG_TAG, String.format("handleIncomingURL: %s", targetURL));
			
            String graphRequestIDsForSendingUser = targetURL.getQueryParameter("request_ids"); 
			if (graphRequestIDsForSendingUser != null) {
				String[] request_ids = graphRequestIDsForSendingUser.split(",");
				for (int i = 0; i < request_ids.length; ++i) {
					String request_id = request_ids[i].trim();
					// Only ids made of letters, digits or underscores are used as a Graph path.
					if (isGraphNodeId(request_id)) {
						notificationGet(request_id);
					} else {
						Log.d(LOG_TAG, "handleIncomingURL: ignoring malformed request id");
					}
				}
			}
		}
	}
	
	/**
	 * Returns false for null or empty input. Character.isLetterOrDigit accepts Unicode letters and
	 * digits, not only ASCII.
	 */
	private static boolean isGraphNodeId(String id) {
		if (id == null || id.isEmpty()) {
			return false;
		}
		for (int i = 0; i < id.length(); ++i) {
			char c = id.charAt(i);
			if (!Character.isLetterOrDigit(c) && c != '_') {
				return false;
			}
		}
		return true;
	}
	
	/**
	 * GETs the request node and, if its id and message parse, deletes it through
	 * notificationClear; this runs synchronously, like the other requests.
	 */
	private void notificationGet(String request_id) {
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        if (accessToken != null) {
        	GraphRequest request = new GraphRequest(
        		accessToken,
        		request_id,
        		new Bundle(),
        		HttpMethod.GET,
        		new GraphRequest.Callback() {
					@Override
					public void onCompleted(GraphResponse response) {
						JSONObject jsonObject = response.getJSONObject();
						FacebookRequestError error = response.getError();
						if (jsonObject != null) {
							try {
								String requestId = jsonObject.getString("id");
								String message = jsonObject.getString("message");
								Log.d(LOG_TAG, "notificationGet: requestid=" + requestId + " message=" + message);
								notificationClear(requestId);
							} catch (JSONException e) {
								Log.d(LOG_TAG, "notificationGet: parse result error.");
							}
						} else if (error != null) {
							Log.d(LOG_TAG, String.format("notificationGet: %s", error.getErrorMessage()));
						}
					}
        		});        	
        		GraphRequest.executeBatchAndWait(request);
        }	
	}
	
	private void notificationClear(String request_id) {
		AccessToken accessToken = AccessToken.getCurrentAccessToken();
		if (accessToken != null && mMeId != null) {
			// The DELETE path joins the request id and the user id with an underscore. Example:
			// "123" and "456" give "123_456".
			String full_request_id = String.format("%s_%s", request_id, mMeId);
			GraphRequest request = new GraphRequest(
				accessToken,
				full_request_id,
				new Bundle(),
				HttpMethod.DELETE,
				new GraphRequest.Callback() {
					@Override
					public void onCompleted(GraphResponse response) {
						FacebookRequestError error = response.getError();
						if (error != null) {
							Log.d(LOG_TAG, String.format("notificationClear: %s", error.getErrorMessage()));
						}
					}
				});
			GraphRequest.executeBatchAndWait(request);
		}
	}
		
    // JNI class function definitions
    private native void JNIInit();
    
    /**
     * Receives the access token, or an empty string when login is cancelled.
     */
    private native void JNIonLogin(String token);
    
    private native void JNIonLogout();
    
    /**
     * Receives all nulls when no JSON body came back; individual fields are null when they were
     * missing.
     */
    private native void JNIonMeUpdate(String id, String name, String picture, String birthday);
    
    /**
     * Four parallel arrays of equal length in which index i describes the same friend; all four
     * are null on failure.
     */
    private native void JNIonFriendsUpdate(String[] ids, String[] names, String[] pictures, String[] birthdays);
    
    /**
     * true after a successful share, false after a share error.
     */
    private native void JNIonStoryPosted(boolean bSucceeded);
    
    /**
     * Always passed null by the invite callbacks.
     */
    private native void JNIonRequestSent(String[] requestIDs);
}
