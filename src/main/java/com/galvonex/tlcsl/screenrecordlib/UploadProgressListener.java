/*
 * Turns stream copy progress into one 7007 progress message for each new whole mebibyte. Bytes
 * sent in earlier attempts are counted through service.resumedBytes, and the listener shares
 * reportedMegaBytes, idleCount and handler with the service.
 */
package com.galvonex.tlcsl.screenrecordlib;

import android.os.Bundle;
import android.os.Message;

import org.apache.commons.net.io.CopyStreamAdapter;

class UploadProgressListener extends CopyStreamAdapter {
	final UploadFacebookService service;
	UploadProgressListener(UploadFacebookService s){
		service = s;
	}
    @Override
    public void bytesTransferred(long totalBytesTransferred, int bytesTransferred, long streamSize) {
        // Report progress each time another megabyte has been transferred
        int megaByteTransferred = (int) ((service.resumedBytes+totalBytesTransferred) / (1024*1024));
        // Example: resumedBytes 3145728 and totalBytesTransferred 1048576 give 4; with
        // reportedMegaBytes at 3, this reports and stores 4. A jump of several mebibytes in one
        // callback still sends only one message.
        if(service.reportedMegaBytes < megaByteTransferred) {
        	service.idleCount = 0;
        	service.reportedMegaBytes = megaByteTransferred;       				    
            int mTotalProgress = (int) (((service.resumedBytes+totalBytesTransferred)*100)/ service.videoFile.length()); 
	        Bundle b = new Bundle();
	        b.putString("FileName", service.videoFile.getAbsolutePath());
        	b.putLong("TotalBytesTransferred", service.resumedBytes+totalBytesTransferred);
	        b.putLong("FileSize", service.videoFile.length());
	        Message msg = Message.obtain(null, 7007, null);
	        msg.setData(b);
	        service.handler.sendMessage(msg);
        	service.HamiGamingPause("Hami", service.resumedBytes+totalBytesTransferred);
        }
    }
}
