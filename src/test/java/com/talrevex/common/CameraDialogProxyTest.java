/*
 * Checks the camera dialog proxy, with Camera and the native picture callback shadowed into one
 * list. show takes the proxy from the activity, shows it and returns its content frame. The tests
 * use that frame's children by index: the CameraView, an image, the child that takes the picture
 * and the child that only closes. Surface callbacks are fired by hand, since nothing else creates
 * the surface.
 */
package com.talrevex.common;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.ViewGroup;
import android.view.WindowManager.LayoutParams;
import android.widget.ImageView;
import com.talrevex.spacecc.GameActivity;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import javax.imageio.ImageIO;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {CameraDialogProxyTest.Natives.class, CameraDialogProxyTest.Cam.class})
public class CameraDialogProxyTest {
	static List<String> calls = new ArrayList<>();
	// Bytes the shadowed takePicture hands to the JPEG callback.
	static byte[] jpeg;

	@Implements(CameraDialogProxy.class)
	public static class Natives {
		@Implementation protected void JNIonPictureTaken(Bitmap b) { calls.add("picture " + b.getWidth() + "x" + b.getHeight()); }
	}

	@Implements(Camera.class)
	public static class Cam extends ShadowCamera {
		@Implementation protected void startPreview() { calls.add("preview"); }
		@Implementation protected void release() { calls.add("release"); }
		/**
		 * Calls the JPEG callback at once, so a click's result is logged before the click returns.
		 */
		@Implementation protected void takePicture(Camera.ShutterCallback s, Camera.PictureCallback r, Camera.PictureCallback j) { j.onPictureTaken(jpeg, null); }
	}

	GameActivity act = Robolectric.buildActivity(GameActivity.class).setup().get();
	CameraDialogProxy proxy;

	ViewGroup show() throws Exception {
		Field f = GameActivity.class.getDeclaredField("mCameraDialogProxy");
		f.setAccessible(true);
		proxy = (CameraDialogProxy) f.get(act);
		proxy.show();
		shadowOf(Looper.getMainLooper()).idle();
		// Cleared after showing, so only what the test does is logged.
		calls.clear();
		return (ViewGroup) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content)).getChildAt(0);
	}

	@Test
	public void snapHandsPictureOn() throws Exception {
		// An 8x6 image encoded by ImageIO as a real JPEG, so the picture must arrive as an 8x6
		// bitmap.
		BufferedImage img = new BufferedImage(8, 6, BufferedImage.TYPE_INT_RGB);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "jpg", out);
		jpeg = out.toByteArray();
		ViewGroup frame = show();
		Dialog d = ShadowDialog.getLatestDialog();
		assertEquals(4, frame.getChildCount());
		assertNotNull(((ImageView) frame.getChildAt(1)).getDrawable());
		CameraView view = (CameraView) frame.getChildAt(0);
		SurfaceHolder holder = view.getHolder();
		// Creating the surface starts the preview.
		for (SurfaceHolder.Callback c : shadowOf(view).getFakeSurfaceHolder().getCallbacks()) c.surfaceCreated(holder);

		proxy.setBounds(5, 6, 70, 80);
		LayoutParams p = d.getWindow().getAttributes();
		// setBounds places the dialog window at x 5, y 6 with a size of 70 by 80.
		assertArrayEquals(new int[] {5, 6, 70, 80}, new int[] {p.x, p.y, p.width, p.height});

		frame.getChildAt(2).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(d.isShowing());
		for (SurfaceHolder.Callback c : shadowOf(view).getFakeSurfaceHolder().getCallbacks()) c.surfaceDestroyed(holder);
		// One preview, one decoded picture, and the camera released when the surface goes.
		assertEquals(Arrays.asList("preview", "picture 8x6", "release"), calls);
	}

	@Test
	public void badPictureAndExitClose() throws Exception {
		// Three bytes that are not a JPEG.
		jpeg = new byte[] {1, 2, 3};
		ViewGroup frame = show();
		frame.getChildAt(2).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(ShadowDialog.getLatestDialog().isShowing());

		frame = show();
		frame.getChildAt(3).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		// The undecodable picture never reaches native code. No surface was created, so there is
		// no preview or release either.
		assertEquals(Arrays.asList(), calls);
	}
}
