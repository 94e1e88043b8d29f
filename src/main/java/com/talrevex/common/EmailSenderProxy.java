/*
 * Opens the system chooser for an email send intent whose body is the given message followed by
 * the OS version, API level, device and model names, one per line.
 */
package com.talrevex.common;

import android.app.Activity;
import android.content.Intent;

public class EmailSenderProxy
{
	private Activity mAct;
	
	public EmailSenderProxy(Activity act)
	{
		mAct = act;
		JNIInit();
	}
	
	public void launch(String[] recipients, String subject, String message)
	{
		final Intent email = new Intent(Intent.ACTION_SEND);
		 
		email.putExtra(Intent.EXTRA_EMAIL, recipients);
		email.putExtra(Intent.EXTRA_SUBJECT, subject);
		
		String os_version = System.getProperty("os.version"); 
		String api_level = android.os.Build.VERSION.SDK; 
		String device_name = android.os.Build.DEVICE;
		String model_name = android.os.Build.MODEL;
		
		// create email with additional information
		String info  = "\nos-version:"+os_version+	 
					"\napi-level:"+api_level+		 
					"\ndevice:"+device_name+			
					"\nmodel-name:"+model_name;
		
		email.putExtra(Intent.EXTRA_TEXT, message + info);
		// This MIME type limits the chooser to apps that handle email messages.
		email.setType("message/rfc822");
		 
		mAct.startActivity(Intent.createChooser(email, "Choose an Email App"));
	}
	
	private native void JNIInit();
}
