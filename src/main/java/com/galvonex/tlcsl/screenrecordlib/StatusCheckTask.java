/*
 * Runs service.checkUploadStatus in the background and accepts the reply only when its result
 * field equals 1. It then stores the reply in statusResult and posts 7005, which the handler
 * relays before starting the CDN upload with 7016. Any other value, a null reply or a missing
 * field posts 7022 after three seconds, which is retried through 7015 up to maxRetryCount.
 * Cancellation posts 7006.
 */
package com.galvonex.tlcsl.screenrecordlib;

import android.os.AsyncTask;

import org.json.JSONObject;

public class StatusCheckTask extends AsyncTask<Void, Void, JSONObject> {

    final UploadFacebookService service;

    StatusCheckTask(UploadFacebookService service) {
        this.service = service;
    }

    /// Async thread to check upload status
    @Override
    protected JSONObject doInBackground(Void... voids) {
        return service.checkUploadStatus();
    }

    @Override
    protected void onCancelled() {
        service.statusCheckTask = null;
        service.handler.sendEmptyMessage(7006);
    }

    @Override
    protected void onPostExecute(JSONObject jobResult) {

        handleStatus(jobResult);

    }

    private void handleStatus(JSONObject jobResult) {
        service.statusCheckTask = null;
        try {

            if (jobResult != null) {
                if (jobResult.getInt("result") == 1) {
                    service.statusResult = jobResult;
                    service.handler.sendEmptyMessage(7005);
                } else {
                    service.handler.sendEmptyMessageDelayed(7022, 3000);
                }
            } else {
                service.handler.sendEmptyMessageDelayed(7022, 3000);
            }

        } catch (Exception e) {
            service.handler.sendEmptyMessageDelayed(7022, 3000);
        }
    }
}
