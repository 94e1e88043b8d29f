/*
 * Of all the codes this handler matches, 8007 alone changes state, by clearing
 * controlFragment.mMediaProjection. The other matched codes change nothing. Unmatched codes go to
 * Handler's default handling, which is empty.
 */
package com.galvonex.tlcsl.screenrecordlib;

import android.os.Handler;
import android.os.Message;

//
// Handles service messages for the control fragment; only the end of recording releases the media projection
//
class ControlMessageHandler extends Handler {
	final SRLControlInterfaceFragment controlFragment;

    ControlMessageHandler(SRLControlInterfaceFragment f) {
    	controlFragment = f;
    }
    
    @Override
    public void handleMessage(Message msg) {
        // Listing these codes keeps them out of the default branch; nothing is done for any of
        // them here.
        switch (msg.what) {
        case 5001:
        case 5002:
        case 5003:
        case 5004:
        case 5005:
        case 7004:
        case 7005:
        case 7006:
        case 7008:
        case 7009:
        case 7011:
        case 7012:
        case 7018:
        case 7019:
        case 7020:
        case 8004:
        case 8005:
        case 8006:
        case 8008:
        case 8009:
        case 8012:
        case 8013:
        case 9004:
        case 9005:
        case 9006:
        case 9008:
        case 9009:
        case 9011:
        case 9012:
        case 9013:
        case 9014:
        case 9018:
        case 9019:
            break;
        case 7007:
        {
        	msg.getData();
        	break;
        }
        case 8007:
        {
        	// Clearing the field drops this fragment's reference. 8007 is also the code
        	// MessageInterfaceHandler forwards as onSRLRecordingIsStop.
        	controlFragment.mMediaProjection = null;
        	break;
        }
        case 8010:
        {
        	msg.getData();
        	break;
        }
        case 9007:
        {
        	msg.getData();
        	break;
        }
        default:
            super.handleMessage(msg);
            break;
        }
    }
}
