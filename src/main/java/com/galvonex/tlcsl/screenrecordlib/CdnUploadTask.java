/*
 * Runs service.uploadToCdn on a background thread and turns its integer result into handler
 * messages on the main thread. A result of 0 sets isFinishUploadCDN, stores it under
 * SRLIsFinishUploadCDN in the default shared preferences and posts 7020 with the file name. Any
 * other result, or an exception, posts 7021 after three seconds, which the handler counts as a
 * retry. Cancellation posts 7008, the handler's final-failure case, and each exit path first
 * clears service.cdnUploadTask.
 */
package com.galvonex.tlcsl.screenrecordlib;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.preference.PreferenceManager;

public class CdnUploadTask extends AsyncTask<Void, Void, Integer> {

    final UploadFacebookService service;

    CdnUploadTask(UploadFacebookService service) {
        this.service = service;
    }

    /// Async thread for CDN upload
    @Override
    protected Integer doInBackground(Void... voids) {
        return service.uploadToCdn();
    }

    @Override
    protected void onCancelled() {
        service.cdnUploadTask = null;
        service.handler.sendEmptyMessage(7008);
    }

    @Override
    protected void onPostExecute(Integer intResult) {


        handleUploadResult(intResult);

    }

    private void handleUploadResult(Integer intResult) {
        service.cdnUploadTask = null;
        try {
            // A null result throws while unboxing here, and the catch then sends the same delayed
            // 7021 as a non-zero code would.
            if (intResult == 0) {

                service.isFinishUploadCDN = true;
                //serialize
                SharedPreferences spUploadFile = PreferenceManager.getDefaultSharedPreferences(service.getApplicationContext());
                SharedPreferences.Editor spEditor = spUploadFile.edit();
                spEditor.putBoolean("SRLIsFinishUploadCDN", service.isFinishUploadCDN);
                spEditor.commit();
                //Report upload finish
                Bundle bundle = new Bundle();
                bundle.putString("FileName", service.fileName);
                Message msg = Message.obtain(null, 7020, null);
                msg.setData(bundle);
                service.handler.sendMessage(msg);


            } else {
                service.handler.sendEmptyMessageDelayed(7021, 3000);
            }
        } catch (Exception e) {
            service.handler.sendEmptyMessageDelayed(7021, 3000);
        }
    }
}
