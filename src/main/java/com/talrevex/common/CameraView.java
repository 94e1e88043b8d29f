package com.talrevex.common;

import android.app.Activity;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * Previews the camera on its surface and takes a JPEG picture for the given callback. The camera
 * is released when the surface goes.
 */
public class CameraView extends SurfaceView implements SurfaceHolder.Callback {
	private Camera mCamera;
	private Camera.PictureCallback mJpegCallback;

	public CameraView(Activity act) {
		super(act);
		getHolder().addCallback(this);
	}

	public void Init() {
		try {
			mCamera = Camera.open();
		} catch (RuntimeException e) {
			// No camera, or it is held by another app: the view stays black.
			e.printStackTrace();
		}
	}

	public void setJpegPictureCallback(Camera.PictureCallback callback) {
		mJpegCallback = callback;
	}

	public void takePicture() {
		try {
			if (mCamera != null) {
				mCamera.takePicture(null, null, mJpegCallback);
			}
		} catch (RuntimeException e) {
			// A second tap while a picture is being taken.
			e.printStackTrace();
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		if (mCamera != null) {
			try {
				mCamera.setPreviewDisplay(holder);
				mCamera.startPreview();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		if (mCamera != null) {
			mCamera.stopPreview();
			mCamera.release();
			mCamera = null;
		}
	}
}
