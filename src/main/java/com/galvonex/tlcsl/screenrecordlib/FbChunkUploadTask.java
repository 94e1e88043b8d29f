/*
 * Uploads one chunk through service.uploadFbChunk in the background, then on the main thread
 * copies the returned start_offset and end_offset into the shared uploadSession and saves it. It
 * then resets retryCount and posts 9007 with the file name, the bytes sent so far and the file
 * size; the handler relays that and posts 9016 for the next chunk. A failure while reading the
 * result, including a null result, posts 9020 after three seconds, and cancellation posts 9008.
 */
package com.galvonex.tlcsl.screenrecordlib;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;

import org.json.JSONObject;

public class FbChunkUploadTask extends AsyncTask<Void, Void, JSONObject> {

    final UploadFacebookService service;

    FbChunkUploadTask(UploadFacebookService service) {
        this.service = service;
    }

    /// Async thread to upload one chunk
    @Override
    protected JSONObject doInBackground(Void... voids) {
        return service.uploadFbChunk();
    }

    @Override
    protected void onCancelled() {

        service.chunkUploadTask = null;
        service.handler.sendEmptyMessage(9008);
    }

    @Override
    protected void onPostExecute(JSONObject jobResult) {
        handleChunkResult(jobResult);
    }

    private void handleChunkResult(JSONObject jobResult) {

        service.chunkUploadTask = null;
        //upload data to facebook
        try {
            service.uploadSession.put("start_offset", jobResult.getString("start_offset"));
            service.uploadSession.put("end_offset", jobResult.getString("end_offset"));

            service.saveUploadSession(service.uploadSession.toString());

            Bundle bundle = new Bundle();
            bundle.putString("FileName", service.videoFile.getAbsolutePath());
            bundle.putLong("TotalBytesTransferred", jobResult.getLong("start_offset"));
            bundle.putLong("FileSize", service.videoFile.length());
            // Reset after each successful chunk, so maxRetryCount limits consecutive failures of
            // one chunk rather than failures across the whole file.
            service.retryCount = 0;
            Message msg = Message.obtain(null, 9007, null);
            msg.setData(bundle);
            service.handler.sendMessage(msg);
        } catch (Exception e) {
            service.handler.sendEmptyMessageDelayed(9020, 3000);
        }
    }

}
