/*
 * Calls service.uploadToHamigame in the background and checks ReturnCode on the main thread. A
 * code of 0 sets isFinishUploadHamigameApi, persists it under SRLIsFinishUploadHamigameAPI and
 * posts 5002 with the file name, after which the handler notifies clients and calls restart. A
 * nonzero code, a null reply or a missing field posts 5006 after three seconds; the handler turns
 * that into another 5007 attempt or, past maxRetryCount, into the final failure 5003. Cancellation
 * posts 5003 at once.
 */
package com.galvonex.tlcsl.screenrecordlib;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.preference.PreferenceManager;

import org.json.JSONObject;

public class HamigameUploadTask extends AsyncTask<Void, Void, JSONObject> {

    final UploadFacebookService service;

    HamigameUploadTask(UploadFacebookService service) {
        this.service = service;
    }

    /// Async thread to call the Hamigame API
    @Override
    protected JSONObject doInBackground(Void... voids) {
        return service.uploadToHamigame();
    }

    @Override
    protected void onCancelled() {
        service.hamigameUploadTask = null;
        service.handler.sendEmptyMessage(5003);
    }

    @Override
    protected void onPostExecute(JSONObject jobResult) {


        handleHamigameResult(jobResult);

    }

    private void handleHamigameResult(JSONObject jobResult) {
        service.hamigameUploadTask = null;
        try {
            if (jobResult != null) {
                // getInt throws when ReturnCode is absent or not numeric, which lands in the catch
                // and takes the same retry path as a nonzero code.
                if (jobResult.getInt("ReturnCode") == 0) {

                    service.isFinishUploadHamigameApi = true;
                    //serialize
                    SharedPreferences spUploadFile = PreferenceManager.getDefaultSharedPreferences(service.getApplicationContext());
                    SharedPreferences.Editor spEditor = spUploadFile.edit();
                    spEditor.putBoolean("SRLIsFinishUploadHamigameAPI", service.isFinishUploadHamigameApi);
                    spEditor.commit();
                    //Report upload finish
                    Bundle bundle = new Bundle();
                    bundle.putString("FileName", service.fileName);
                    Message msg = Message.obtain(null, 5002, null);
                    msg.setData(bundle);
                    service.handler.sendMessage(msg);

                } else {

                    service.handler.sendEmptyMessageDelayed(5006, 3000);

                }
            } else {

                service.handler.sendEmptyMessageDelayed(5006, 3000);

            }
        } catch (Exception e) {
            service.handler.sendEmptyMessageDelayed(5006, 3000);
        }
    }

}
