/*
 * Calls service.createFbVideo in the background and, on a non-null reply, makes that JSON the new
 * uploadSession, saves it and reads video_id into fbVideoId. It stores that id under SRLFBVideoId
 * and posts 9005, which the handler relays before starting the chunk loop with 9016. A null reply,
 * or a reply without video_id, posts 9021 after three seconds; cancellation posts 9006.
 */
package com.galvonex.tlcsl.screenrecordlib;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import org.json.JSONObject;

public class FbVideoCreateTask extends AsyncTask<Void, Void, JSONObject> {

    final UploadFacebookService service;

    FbVideoCreateTask(UploadFacebookService service) {
        this.service = service;
    }

    /// Async thread to create the FB video
    @Override
    protected JSONObject doInBackground(Void... voids) {
        return service.createFbVideo();
    }

    @Override
    protected void onCancelled() {
        service.videoCreateTask = null;
        service.handler.sendEmptyMessage(9006);
    }

    @Override
    protected void onPostExecute(JSONObject jobResult) {
        handleVideoCreated(jobResult);
    }

    private void handleVideoCreated(JSONObject jobResult) {
        service.videoCreateTask = null;
        try {
            if (jobResult != null) {
                // The session is replaced before video_id is read, so a reply lacking that key is
                // still saved as the current session even though 9021 is sent.
                service.uploadSession = jobResult;

                service.saveUploadSession(service.uploadSession.toString());


                service.fbVideoId = service.uploadSession.getString("video_id");
                //serialize
                SharedPreferences spUploadFile = PreferenceManager.getDefaultSharedPreferences(service.getApplicationContext());
                SharedPreferences.Editor spEditor = spUploadFile.edit();
                spEditor.putString("SRLFBVideoId", service.fbVideoId);
                spEditor.commit();
                service.handler.sendEmptyMessage(9005);
            } else {

                service.handler.sendEmptyMessageDelayed(9021, 3000);

            }
        } catch (Exception e) {
            service.handler.sendEmptyMessageDelayed(9021, 3000);
        }
    }
}
