/*
 * Calls service.finishFbUpload in the background and, on the main thread, treats a result whose
 * success field is true as completion. It then sets isFinishUploadFB, stores it under
 * SRLIsFinishUploadFB, calls onFbUploadFinished and posts 9018 with the file name. A null result,
 * a false success or a missing field posts 9022 after three seconds, which the handler retries up
 * to maxRetryCount before failing with 9019. Cancellation posts 9019 directly.
 */
package com.galvonex.tlcsl.screenrecordlib;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.preference.PreferenceManager;

import org.json.JSONObject;

public class FbUploadTask extends AsyncTask<Void, Void, JSONObject> {

    final UploadFacebookService service;

    FbUploadTask(UploadFacebookService service) {
        this.service = service;
    }

    /// Async thread for finishing the FB upload
    @Override
    protected JSONObject doInBackground(Void... voids) {
        return service.finishFbUpload();
    }

    @Override
    protected void onCancelled() {
        service.fbUploadTask = null;
        service.handler.sendEmptyMessage(9019);
    }

    @Override
    protected void onPostExecute(JSONObject jobResult) {


        handleFbResult(jobResult);

    }

    private void handleFbResult(JSONObject jobResult) {
        service.fbUploadTask = null;
        try {
            if (jobResult != null) {
                if (jobResult.getBoolean("success")) {
                    service.isFinishUploadFB = true;
                    //serialize
                    SharedPreferences spUploadFile = PreferenceManager.getDefaultSharedPreferences(service.getApplicationContext());
                    SharedPreferences.Editor spEditor = spUploadFile.edit();
                    spEditor.putBoolean("SRLIsFinishUploadFB", service.isFinishUploadFB);
                    // commit writes synchronously on the main thread, so the flag is stored before
                    // onFbUploadFinished runs and before 9018 is queued.
                    spEditor.commit();
                    service.onFbUploadFinished();
                    //Report upload finish
                    Bundle bundle = new Bundle();
                    bundle.putString("FileName", service.fileName);
                    Message msg = Message.obtain(null, 9018, null);
                    msg.setData(bundle);
                    service.handler.sendMessage(msg);

                } else {
                    service.handler.sendEmptyMessageDelayed(9022, 3000);
                }
            } else {
                service.handler.sendEmptyMessageDelayed(9022, 3000);
            }
        } catch (Exception e) {
            service.handler.sendEmptyMessageDelayed(9022, 3000);
        }
    }
}
