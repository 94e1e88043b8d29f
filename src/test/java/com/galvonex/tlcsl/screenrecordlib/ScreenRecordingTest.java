/*
 * Checks, under Robolectric, what the game's screen recorder reports to native code. The shadows
 * turn each callback into a string in one shared list. StartRecord opens the system capture
 * screen, and start answers it with a projection built from a dynamic proxy. The upload service
 * bound in setUp runs while a recording lasts. Time limits are reached by moving the service's
 * start time back and polling in real time.
 */
package com.galvonex.tlcsl.screenrecordlib;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaRecorder;
import android.media.projection.IMediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.*;
import com.talrevex.spacecc.GameActivity;
import java.io.File;
import java.lang.reflect.*;
import java.util.*;
import java.util.function.BooleanSupplier;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.*;
import org.robolectric.shadows.ShadowMediaRecorder;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ScreenRecordingTest.ShadowRec.class, ScreenRecordingTest.ShadowFailRec.class})
public class ScreenRecordingTest {
	// Each native callback of the recorder appends one line to calls, in the order the recorder
	// reports them.
	@Implements(ScreenRecorder.class)
	public static class ShadowRec {
		static List<String> calls = new ArrayList<>();
		@Implementation protected void JNIonRecordStart(String f) { calls.add("start " + f); }
		@Implementation protected void JNIonRecordStop(String f, int t) { calls.add("stop " + f + " " + t); }
		@Implementation protected void JNIonError(int c, String m) { calls.add("error " + c); }
	}

	// Setting fail makes MediaRecorder.start throw, which sends the recorder down its init-failure
	// path.
	@Implements(MediaRecorder.class)
	public static class ShadowFailRec extends ShadowMediaRecorder {
		static boolean fail;
		@Implementation protected void start() { if (fail) throw new IllegalStateException(); super.start(); }
	}

	List<String> calls = ShadowRec.calls;
	UploadFacebookService svc;
	GameActivity act;
	ScreenRecorder rec;
	String path;
	List<String> projections = new ArrayList<>(); // P1.start, P1.stop, … as the service drives each projection
	// Counts the projections handed out in this test; each is named P plus this count.
	int handed;

	@Before
	public void setUp() throws Exception {
		calls.clear();
		ShadowFailRec.fail = false;
		Application app = RuntimeEnvironment.getApplication();
		svc = Robolectric.setupService(UploadFacebookService.class);
		// bindService for the upload service then connects to svc itself, so the test reads and
		// moves the same instance's fields.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, UploadFacebookService.class), svc.onBind(null));
		act = Robolectric.buildActivity(GameActivity.class).setup().get();
		Field f = GameActivity.class.getDeclaredField("mScreenRecorder");
		f.setAccessible(true);
		rec = (ScreenRecorder) f.get(act);
		idle();
		// The file StartRecord("42", "", "clip") is expected to write: clip-42.mp4 in the app's
		// external movies folder.
		path = new File(app.getExternalFilesDir(Environment.DIRECTORY_MOVIES), "clip-42.mp4").getPath();
	}

	static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

	// StartRecord, then the capture screen answered: OK with a projection (as the system gives it), or cancel
	void start(String user, boolean ok) {
		assertTrue(rec.StartRecord("42", user, "clip"));
		Intent request = shadowOf(act).getNextStartedActivityForResult().intent;
		Intent data = new Intent();
		if (ok) {
			Binder binder = new Binder();
			String name = "P" + ++handed;
			// Logs start and stop under this projection's name. asBinder gives the binder, boolean
			// methods return true, int methods 0 and all others null.
			IMediaProjection impl = (IMediaProjection) Proxy.newProxyInstance(IMediaProjection.class.getClassLoader(),
					new Class<?>[] {IMediaProjection.class}, (p, m, a) -> {
						if (m.getName().equals("start") || m.getName().equals("stop"))
							projections.add(name + "." + m.getName());
						return m.getName().equals("asBinder") ? binder : m.getReturnType() == boolean.class ? true
								: m.getReturnType() == int.class ? 0 : null;
					});
			// Attached, so IMediaProjection.Stub.asInterface on this binder returns the proxy
			// itself.
			binder.attachInterface(impl, IMediaProjection.class.getName());
			Bundle b = new Bundle();
			b.putBinder(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, binder);
			data.putExtras(b);
		}
		shadowOf(act).receiveResult(request, ok ? Activity.RESULT_OK : Activity.RESULT_CANCELED, data);
		idle();
	}

	// Waits (real time: the recording timer is a thread) until c holds, for at most 5 s
	static void until(BooleanSupplier c) throws Exception {
		// At most 50 rounds of 100 ms, about 5 s. The looper is idled each round so that results
		// posted by the timer thread are delivered.
		for (int i = 0; i < 50 && !c.getAsBoolean(); i++) {
			Thread.sleep(100);
			idle();
		}
		assertTrue(c.getAsBoolean());
	}

	@Test
	public void startRecordShowsCaptureAndRecordsOnOk() {
		start("", false);
		assertEquals(List.of(), calls);
		assertFalse(svc.isServiceRunning);
		start("", true);
		assertEquals(List.of("start " + path), calls);
		assertTrue(svc.isServiceRunning);
	}

	@Test
	public void timeWarnsOnceThenStopsAtLimit() throws Exception {
		start("", true);
		// Moves the start 811 s back, so the next tick sees over 811 s recorded and must warn.
		svc.startTime -= 811000;
		String warning = "error " + SRLErrorBean.SRL_RECORDING_WILL_REACH_TIME_LIMIT;
		until(() -> calls.contains(warning));
		Thread.sleep(1100);
		idle();
		assertTrue(rec.mRecordedTime >= 812 && rec.mRecordedTime < 820);
		// The warning must come only once, though the timer has ticked again past its threshold.
		assertEquals(1, Collections.frequency(calls, warning));
		// Over 902 s in all, enough to reach the limit.
		svc.startTime -= 90000;
		until(() -> calls.get(calls.size() - 1).startsWith("stop "));
		int limit = calls.indexOf("error " + SRLErrorBean.SRL_RECORDING_REACH_TIME_LIMIT);
		// The limit error is the second-last callback, with the stop for the same file right after
		// it.
		assertEquals(calls.size() - 2, limit);
		assertTrue(calls.get(limit + 1).startsWith("stop " + path));
		assertFalse(svc.isServiceRunning);
	}

	@Test
	public void stopRecordReportsFileAndLastTime() throws Exception {
		start("", true);
		svc.startTime -= 5000;
		until(() -> rec.mRecordedTime > 0);
		assertTrue(rec.StopRecord());
		idle();
		assertEquals("stop " + path + " " + rec.mRecordedTime, calls.get(calls.size() - 1));
		// At least 6 s are reported for the 5 s shift plus the real time waited.
		assertTrue(rec.mRecordedTime >= 6);
		assertFalse(svc.isServiceRunning);
	}

	@Test
	public void errors() throws Exception {
		start("", true);
		start("", true);
		assertEquals("error " + SRLErrorBean.SRL_RECORDING_IS_RUNNING, calls.get(1));
		// the projection turned away is stopped, the recording goes on
		assertEquals(List.of("P1.start", "P2.start", "P2.stop"), projections);
		assertTrue(svc.isServiceRunning);
		rec.StopRecord();
		idle();
		assertTrue(new File(path).createNewFile());
		calls.clear();
		start("", true);
		assertEquals(List.of("error " + SRLErrorBean.SRL_RECORDING_FILE_IS_EXISTS), calls);
		// Entries 2 and 3 are P2.stop and P1.stop. P3 is started, then stopped when the existing
		// file turns the recording away.
		assertEquals(List.of("P3.start", "P3.stop"), projections.subList(4, 6));
		assertFalse(svc.isServiceRunning);
		ShadowFailRec.fail = true;
		start("bob", true);
		// Index 0 still holds the file-exists error, so no start callback comes before the init
		// failure. With user bob, the old file blocks nothing.
		assertEquals("error " + SRLErrorBean.SRL_RECORDING_INIT_FAIL, calls.get(1));
		assertTrue(calls.get(2).startsWith("stop "));
		assertFalse(svc.isServiceRunning);
	}
}
