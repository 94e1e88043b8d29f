/*
 * Shows a full-screen camera dialog over the activity, with an overlay image, a snap button and an
 * exit button, and passes each JPEG taken to native code as a Bitmap. show and hide post their
 * work to a main-looper handler, so mDialog and mCameraView are built and torn down on the main
 * thread in the order the calls were made. The picture callback decodes the JPEG, passes it
 * through JNIonPictureTaken, recycles it and then hides the dialog. setBounds acts directly on the
 * calling thread and has effect only while a dialog exists.
 */
package com.talrevex.common;

import android.app.Activity;
import android.app.Dialog;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.Camera;
import android.hardware.Camera.PictureCallback;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;

import java.io.InputStream;

public class CameraDialogProxy
{
	private final Activity mActivity;
	
	private Handler mHandler;
	/**
	 * Non-null exactly while a dialog is up; show returns early while it is set.
	 */
	private Dialog mDialog;
	
	/**
	 * Held only for the current dialog; hide drops the reference and the next show builds a new
	 * one.
	 */
	private CameraView mCameraView;
    
    private static final int DEFAULT_THEME = android.R.style.Theme_Translucent_NoTitleBar;
    
    public CameraDialogProxy(Activity act)
    {
    	mActivity = act;
		
		// Uses the main looper, so UI work runs on the main thread whatever thread calls show or
		// hide.
		mHandler = new Handler(mActivity.getMainLooper());
		
		JNIInit();
    }
    
    public void show() 
	{
    		// Create the dialog. Whether one is up is asked on the main looper, after a hide posted before.
        	mHandler.post(new Runnable() 
        	{
            	@Override
    			public void run() 
            	{
            		if(mDialog!=null)
            			return;
            		// creating camera view
                    mCameraView = new CameraView(mActivity);
                    
                    // creating the content
                    FrameLayout contentFrameLayout = new FrameLayout(mActivity);
                    contentFrameLayout.addView(mCameraView);
                    contentFrameLayout.setBackgroundColor(0xFF000000); 
                    
                    DisplayMetrics displaymetrics = new DisplayMetrics();
            		mActivity.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
            		final int screen_height = displaymetrics.heightPixels;
            		final int screen_width =  displaymetrics.widthPixels;
            		
            		// define content scale
                    float scale_x = screen_width / (float) 640;
                    float scale_y = screen_height / (float) 960;
                    float scale_fit = scale_x < scale_y ? scale_x : scale_y;
                    
                    // layout view
                    try
            		{
            			// Each element sits in its own try block, so a failure drops only that
            			// element and the dialog still opens.
            			ImageView layoutView = new ImageView(mActivity);
	            		Bitmap bm = getBitmapFromAsset("ui/cameraui.png");
	            	    layoutView.setImageBitmap(bm);
	            	    layoutView.setBackgroundColor(Color.TRANSPARENT);
	            	    layoutView.setScaleType(ImageView.ScaleType.CENTER_CROP);
	            	    layoutView.setPadding(0, 0, 0, 0);
	                    contentFrameLayout.addView(layoutView);
            		}
            		catch(Exception e1)
            		{
            			e1.printStackTrace();
            		}
            		
            		// snap button
            		try
            		{
            			ImageButton snapButton = new ImageButton(mActivity);
	            		Bitmap bm = getBitmapFromAsset("ui/camera_red_button.png");
	            	    snapButton.setImageBitmap(bm);
	            	    snapButton.setBackgroundColor(Color.TRANSPARENT);
	            	    snapButton.setOnClickListener(new OnClickListener(){
	            	    	@Override
	            	    	public void onClick(View v) {
	            	    		System.out.println("snap button clicked.");
	            	    		mCameraView.takePicture();
	            			}
	            	    });
	            	    // A missing asset gives a null bitmap, so getWidth throws here and the
	            	    // catch leaves this button out; otherwise a 200-pixel image at 1.6875
	            	    // becomes 337 pixels.
	            	    int sw = (int) (bm.getWidth() * scale_fit);
	            	    int sh = (int) (bm.getHeight() * scale_fit);
	            	    ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(sw, sh); 
	            	    snapButton.setLayoutParams(params);
	            	    snapButton.setPadding(0, 0, 0, 0);
	            	    // Centred horizontally with its bottom edge on the bottom of the screen.
	            	    snapButton.setX((screen_width-sw)/2);
	            	    snapButton.setY(screen_height - sh);
	            	    snapButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
	                    contentFrameLayout.addView(snapButton);
            		}
            		catch(Exception e1)
            		{
            			e1.printStackTrace();
            		}
            		
            		// exit button
            		try
            		{
            			ImageButton exitButton = new ImageButton(mActivity);
            			Bitmap bm = getBitmapFromAsset("ui/button_return.png");
            			exitButton.setImageBitmap(bm);
            			exitButton.setBackgroundColor(Color.TRANSPARENT);
	            	    exitButton.setOnClickListener(new OnClickListener(){
							@Override
							public void onClick(View v) {
								hide();
								System.out.println("exit button clicked.");
							}
	            	    });
	            	    int sw = (int) (bm.getWidth() * scale_fit);
		            	int sh = (int) (bm.getHeight() * scale_fit);
		            	ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(sw, sh); 
		            	exitButton.setLayoutParams(params);
		               	exitButton.setPadding(0, 0, 0, 0);
		            	// No position is set, so the exit button stays at the frame's top-left
		            	// corner.
		            	exitButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
	                    contentFrameLayout.addView(exitButton);
            		}
            		catch(Exception e1)
            		{
            			e1.printStackTrace();
            		}
            		
                    // Create the dialog
                    mDialog  = new Dialog(mActivity, DEFAULT_THEME);
                    mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    mDialog.addContentView(contentFrameLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                    // Touches outside the dialog window go to the windows behind it, and the
                    // window never takes input focus.
                    mDialog.getWindow().setFlags(LayoutParams.FLAG_NOT_TOUCH_MODAL, LayoutParams.FLAG_NOT_TOUCH_MODAL);
                    mDialog.getWindow().setFlags(LayoutParams.FLAG_NOT_FOCUSABLE, LayoutParams.FLAG_NOT_FOCUSABLE);
                    mDialog.getWindow().setFlags(LayoutParams.FLAG_FULLSCREEN, LayoutParams.FLAG_FULLSCREEN);
                    
                    mCameraView.Init();
                    mCameraView.setJpegPictureCallback(new PictureCallback()
        		    {
                    	@Override
                    	public void onPictureTaken(byte[] data, Camera camera) 
                    	{
                    		try
                    		{
	                    		Bitmap bm = BitmapFactory.decodeByteArray(data, 0, data.length);
	                    		// A null result from undecodable data skips the native call; the
	                    		// bitmap is recycled as soon as the call returns, so native code
	                    		// may use it only during the call.
	                    		if( bm != null) 
	                    		{
	                    			JNIonPictureTaken(bm);
	                    			bm.recycle();
	                    		}
                    		}
                    		catch(Exception e)
                    		{
                    			e.printStackTrace();
                    		}
                    		// Runs after every picture, even a failed decode, so each dialog takes
                    		// one picture.
                    		hide();
                    	}
        		    	
        		    });
                    mDialog.show();
            	}
        	});
	}
	
	public void hide() 
	{
		// Posted, so it runs after any show posted earlier; with no dialog up it changes nothing.
		mHandler.post(new Runnable() 
    	{
        	@Override
			public void run() 
        	{
        		if(mDialog!=null)
        		{
        			mDialog.dismiss();
        			mDialog = null;
        		}
        		
        		if(mCameraView!=null)
        		{
        			mCameraView = null;
        		}
        	}
    	});
	}
	
	/**
	 * Does nothing until the posted show has run and set mDialog.
	 */
	public void setBounds(int left, int top, int width, int height)
	{
		if(mDialog!=null)
		{
			LayoutParams params = mDialog.getWindow().getAttributes();
			params.x = left;
			params.y = top;
			params.width = width;
			params.height = height;
			// Top-left gravity makes x and y offsets from the top-left corner of the screen.
			params.gravity = Gravity.TOP | Gravity.LEFT;

			mDialog.getWindow().setAttributes(params);
        }
	}
	
	/////////////////////////////////////////////////////
	// utility function
	Bitmap getBitmapFromAsset(String filePath)
	{
		AssetManager assetManager = mActivity.getAssets();

        Bitmap bitmap = null;
        // Returns null if the asset cannot be opened or decoded, because all errors are swallowed;
        // the stream is closed either way.
        try (InputStream istr = assetManager.open(filePath))
        {
            bitmap = BitmapFactory.decodeStream(istr);
        }
        catch (Exception e)
        {
        }
		return bitmap;
	}
    
	/////////////////////////////////////////////////////////
	//JNI calls
	private native void JNIInit();
	private native void JNIonPictureTaken(Bitmap moment);
}
