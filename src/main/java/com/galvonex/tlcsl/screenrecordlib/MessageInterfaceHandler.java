/*
 * Turns integer message codes from the bound service into calls on the SRLMessageListener held by
 * messageFragment. Each case reads the listener at the moment it runs and does nothing when it is
 * null, so messages that arrive before a listener is set are dropped. Codes that carry data read
 * fixed Bundle keys. Upload codes add a server label string, so one listener serves every upload
 * target. Error codes become onSRLError with a code and text pair from SRLErrorBean. A short list
 * of codes is consumed silently, and any unmatched code goes to Handler's default handling.
 */
package com.galvonex.tlcsl.screenrecordlib;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

//
// 從Service接收訊息並且傳出去
//
class MessageInterfaceHandler extends Handler {
    
	/**
	 * Fragment whose mSRLMessageListener field is read on every message; the handler keeps it for
	 * its whole life and never replaces it.
	 */
	final SRLMessageInterfaceFragment messageFragment;

	MessageInterfaceHandler(SRLMessageInterfaceFragment f) {
    	messageFragment = f;
    }
	
    @Override
    public void handleMessage(Message msg) {
        // Each message runs at most one listener method, and each case wraps it in try/catch, so
        // an exception thrown by the listener is dropped instead of leaving handleMessage.
        switch (msg.what) {
        case 8006:
        {
        	try{
	        	// Message.getData creates an empty Bundle when none was set, so a message without
	        	// data still reaches the listener, with a null file name.
	        	Bundle b = msg.getData();
	        	if(b != null && messageFragment.mSRLMessageListener != null) {
	        		messageFragment.mSRLMessageListener.onSRLRecordingIsStart(b.getString("FileName"));
	        	}
	        }catch(Exception e){}
            break;
        }
        // The stop code carries no file name; ScreenRecorder fills it in from the name it saved at
        // the start message.
        case 8007:
        {
        	try{
        		if(messageFragment.mSRLMessageListener != null)
        		messageFragment.mSRLMessageListener.onSRLRecordingIsStop();
        	}catch(Exception e){}
            break;
        }
        // Error cases such as this one map the code to a single SRLErrorBean constant and its
        // text, and none of them reads the message Bundle.
        case 8008:
        {
        	try{
	            if(messageFragment.mSRLMessageListener != null)
	            messageFragment.mSRLMessageListener.onSRLError(SRLErrorBean.SRL_RECORDING_FILE_IS_EXISTS, SRLErrorBean.SRL_RECORDING_FILE_IS_EXISTS_STRING);
        	}catch(Exception e){}
            break;
        }
        case 8005:
        {
        	try{
	            if(messageFragment.mSRLMessageListener != null)
	            messageFragment.mSRLMessageListener.onSRLError(SRLErrorBean.SRL_RECORDING_INIT_FAIL, SRLErrorBean.SRL_RECORDING_INIT_FAIL_STRING);
        	}catch(Exception e){}
        	break;
        }
        case 8009:
        {
        	try{
	            if(messageFragment.mSRLMessageListener != null)
	            messageFragment.mSRLMessageListener.onSRLError(SRLErrorBean.SRL_RECORDING_IS_RUNNING, SRLErrorBean.SRL_RECORDING_IS_RUNNING_STRING);
        	}catch(Exception e){}
        	break;
        }
        case 8013:
        {
        	try{
	            if(messageFragment.mSRLMessageListener != null)
	            messageFragment.mSRLMessageListener.onSRLError(SRLErrorBean.SRL_RECORDING_REACH_TIME_LIMIT, SRLErrorBean.SRL_RECORDING_REACH_TIME_LIMIT_STRING);
        	}catch(Exception e){}
            break;
        }
        case 8012:
        {
        	try{
	            if(messageFragment.mSRLMessageListener != null)
	            messageFragment.mSRLMessageListener.onSRLError(SRLErrorBean.SRL_RECORDING_WILL_REACH_TIME_LIMIT, SRLErrorBean.SRL_RECORDING_WILL_REACH_TIME_LIMIT_STRING);
        	}catch(Exception e){}
            break;
        }
        // Recording progress reads StartTime as a long and RecordTime as an int, and absent keys
        // read as 0. For example, a Bundle with FileName "/v/a.mp4", StartTime 1000 and RecordTime
        // 12 becomes onSRLRecordingInfoReceive("/v/a.mp4", 1000, 12), and ScreenRecorder keeps the
        // 12 for its stop report.
        case 8010:
        {
        	try{
	        	Bundle b = msg.getData();
	        	if(b != null && messageFragment.mSRLMessageListener != null)
	        		messageFragment.mSRLMessageListener.onSRLRecordingInfoReceive(b.getString("FileName"), b.getLong("StartTime"), b.getInt("RecordTime"));
        	}catch(Exception e){}
            break;
        }
        // Upload start, finish, stop and progress codes in the 7000 range are reported under
        // "CDN", those in the 9000 range under "Facebook", and those in the 5000 range under a
        // third label. The listener can tell targets apart by that string alone.
        case 7004:
        {
        	try{
	        	Bundle bd = msg.getData();
	        	if(bd != null && messageFragment.mSRLMessageListener != null)
	        		messageFragment.mSRLMessageListener.onSRLUploadingIsStart("CDN", bd.getString("FileName"));
        	}catch(Exception e){}
            break;
        }
        case 7009:
        {
        	try{
        		Bundle bd = msg.getData();
        		if(bd != null && messageFragment.mSRLMessageListener != null)
        			messageFragment.mSRLMessageListener.onSRLUploadingIsFinish("CDN", bd.getString("FileName"));
        	}catch(Exception e){}
            break;
        }
        // Stop sends only the label, while finish also sends FileName. ScreenRecorder reports the
        // two to native code with isUploadFinished false and true respectively.
        case 7011:
        {
        	try{
        		if(messageFragment.mSRLMessageListener != null)
        			messageFragment.mSRLMessageListener.onSRLUploadingIsStop("CDN");
        	}catch(Exception e){}
            break;
        }
        case 7012:
        {
        	try{
	            if(messageFragment.mSRLMessageListener != null)
	            messageFragment.mSRLMessageListener.onSRLError(SRLErrorBean.SRL_UPLOADING_CDN_FILE_IS_NOT_EXISTS, SRLErrorBean.SRL_UPLOADING_CDN_FILE_IS_NOT_EXISTS_STRING);
        	}catch(Exception e){}
            break;
        }
        case 7006:
        {
        	try{
	            if(messageFragment.mSRLMessageListener != null)
	            messageFragment.mSRLMessageListener.onSRLError(SRLErrorBean.SRL_UPLOADING_CDN_FILE_INIT_FAIL, SRLErrorBean.SRL_UPLOADING_CDN_FILE_INIT_FAIL_STRING);
        	}catch(Exception e){}
    		break;
    	}
    	// Progress arguments go in the order FileSize, then TotalBytesTransferred, the same keys
    	// UploadProgressListener puts into its 7007 messages. Example: FileSize 8388608 and
    	// TotalBytesTransferred 4194304 become onSRLUploadingInfoReceive("CDN", name, 8388608,
    	// 4194304).
    	case 7007:
    	{
        	try{
	    		Bundle bd = msg.getData();
	        	if(bd != null && messageFragment.mSRLMessageListener != null)
	        		messageFragment.mSRLMessageListener.onSRLUploadingInfoReceive("CDN", bd.getString("FileName"),bd.getLong("FileSize"), bd.getLong("TotalBytesTransferred"));
        	}catch(Exception e){}
    		break;
    	}
    	case 7008:
    	{
    		try{
    			if(messageFragment.mSRLMessageListener != null)
    			messageFragment.mSRLMessageListener.onSRLError(SRLErrorBean.SRL_UPLOADING_CDN_CHUNK_FILE_FAIL, SRLErrorBean.SRL_UPLOADING_CDN_CHUNK_FILE_FAIL_STRING);
    		}catch(Exception e){}
    		break;
    	}
        case 7019:
        {
        	try{
	            if(messageFragment.mSRLMessageListener != null)
	            messageFragment.mSRLMessageListener.onSRLError(SRLErrorBean.SRL_UPLOADING_CDN_FILE_FINISH_FAIL, SRLErrorBean.SRL_UPLOADING_CDN_FILE_FINISH_FAIL_STRING);
        	}catch(Exception e){}
            break;	
        }
        case 9004:
        {
        	try{
	        	Bundle b = msg.getData();
	        	if(b != null && messageFragment.mSRLMessageListener != null)
	        		messageFragment.mSRLMessageListener.onSRLUploadingIsStart("Facebook", b.getString("FileName"));	        		
        	}catch(Exception e){}
            break;
        }
        case 9009:
        {
        	try{
	        	Bundle b = msg.getData();                    
	        	if(b != null && messageFragment.mSRLMessageListener != null) {
	            messageFragment.mSRLMessageListener.onSRLUploadingIsFinish("Facebook", b.getString("FileName"));
	        	}
        	}catch(Exception e){}
        	break;        	
        }	
        case 9011:
        {
        	try{
	            if(messageFragment.mSRLMessageListener != null)
	            messageFragment.mSRLMessageListener.onSRLUploadingIsStop("Facebook");
        	}catch(Exception e){}
            break;
        }
        // Same Bundle layout as 7007, reported under "Facebook".
        case 9007:
        {
        	try{
	            Bundle b = msg.getData();
	            if(b != null && messageFragment.mSRLMessageListener != null)
	            messageFragment.mSRLMessageListener.onSRLUploadingInfoReceive("Facebook", b.getString("FileName"),b.getLong("FileSize"), b.getLong("TotalBytesTransferred"));	            	
        	}catch(Exception e){}
        	break;
        }
        case 9006:
        {
        	try{
	            if(messageFragment.mSRLMessageListener != null)
	            messageFragment.mSRLMessageListener.onSRLError(SRLErrorBean.SRL_UPLOADING_FACEBOOK_FILE_INIT_FAIL, SRLErrorBean.SRL_UPLOADING_FACEBOOK_FILE_INIT_FAIL_STRING);
        	}catch(Exception e){}
            break;
        }
        case 9008:
        {
            try{ 
                if(messageFragment.mSRLMessageListener != null)
                messageFragment.mSRLMessageListener.onSRLError(SRLErrorBean.SRL_UPLOADING_FACEBOOK_CHUNK_FILE_FAIL, SRLErrorBean.SRL_UPLOADING_FACEBOOK_CHUNK_FILE_FAIL_STRING);
            }catch(Exception e){}
            break;
        }
        // Maps to SRL_UPLOADING_FILE_IS_RUNNING, a constant with no server in its name, although
        // the code sits in the 9000 range with the "Facebook" codes.
        case 9013:
        {
        	try{
	            if(messageFragment.mSRLMessageListener != null)
	            messageFragment.mSRLMessageListener.onSRLError(SRLErrorBean.SRL_UPLOADING_FILE_IS_RUNNING, SRLErrorBean.SRL_UPLOADING_FILE_IS_RUNNING_STRING);
        	}catch(Exception e){}
            break;
        }
        case 9012:
        {
        	try{
	            if(messageFragment.mSRLMessageListener != null)
	            messageFragment.mSRLMessageListener.onSRLError(SRLErrorBean.SRL_UPLOADING_FACEBOOK_FILE_IS_NOT_EXISTS, SRLErrorBean.SRL_UPLOADING_FACEBOOK_FILE_IS_NOT_EXISTS_STRING);
        	}catch(Exception e){}
            break;
        }
        case 9019:
        {
            try{
                if(messageFragment.mSRLMessageListener != null)
                messageFragment.mSRLMessageListener.onSRLError(SRLErrorBean.SRL_UPLOADING_FACEBOOK_FILE_FINISH_FAIL, SRLErrorBean.SRL_UPLOADING_FACEBOOK_FILE_FINISH_FAIL_STRING);
            }catch(Exception e){}         
        	break;
        }
        case 9014:
        {
        	try{
	            if(messageFragment.mSRLMessageListener != null)
	            messageFragment.mSRLMessageListener.onSRLError(SRLErrorBean.SRL_UPLOADING_FACEBOOK_FILE_RESUME_FAIL, SRLErrorBean.SRL_UPLOADING_FACEBOOK_FILE_RESUME_FAIL_STRING);
        	}catch(Exception e){}
        	break;
        }
        // This third target follows the same start, stop and finish pattern; its label equals
        // ScreenRecorder's SKIP_SERVER_NAME, so ScreenRecorder tracks its state but skips the
        // native calls for it.
        case 5001:
		{
    		try{
            	Bundle b = msg.getData();
            	if(b != null && messageFragment.mSRLMessageListener != null)
	        		messageFragment.mSRLMessageListener.onSRLUploadingIsStart("HamiGameAPI", b.getString("FileName"));
    		}catch(Exception e){}
		    break;
		}
		case 5004:
		{
			try{
	            if(messageFragment.mSRLMessageListener != null)
	            messageFragment.mSRLMessageListener.onSRLUploadingIsStop("HamiGameAPI");
			}catch(Exception e){}
		    break;
		}
		case 5002:
		{
			try{
	            Bundle srlb = msg.getData();
	            if(srlb != null && messageFragment.mSRLMessageListener != null)
	                messageFragment.mSRLMessageListener.onSRLUploadingIsFinish("HamiGameAPI", srlb.getString("FileName"));
			}catch(Exception e){}
		    break;
		}
	    case 5003:
		{
    		try{
            	if(messageFragment.mSRLMessageListener != null)
            		messageFragment.mSRLMessageListener.onSRLError(SRLErrorBean.SRL_UPLOADING_HAMIGAME_VIDEOINFO_FAIL, SRLErrorBean.SRL_UPLOADING_HAMIGAME_VIDEOINFO_FAIL_STRING);
    		}catch(Exception e){}
		    break;
		}
		case 5005:
		{
    		try{
    			if(messageFragment.mSRLMessageListener != null)
    				messageFragment.mSRLMessageListener.onSRLError(SRLErrorBean.SRL_UPLOADING_FILE_CHECK_HASH_FAIL, SRLErrorBean.SRL_UPLOADING_FILE_CHECK_HASH_FAIL_STRING);
    		}catch(Exception e){}
		    break;
		}
        // These six codes are recognised and consumed with no callback, so they never reach the
        // default branch below.
        case 7005:
        case 7018:
        case 7020:
        case 8004:
        case 9005:
        case 9018:
            break;
            
        // Any other code goes to Handler.handleMessage, which is empty by default.
        default:
            super.handleMessage(msg);
        }
    }
}
