/*
 * Runs the recorder's upload paths under Robolectric against a local server that keeps an FTP
 * folder and a request log. Native callbacks are shadowed into a list of strings. open starts the
 * server with a byte quota and an upload rate, points both stored service URLs at it and builds
 * the game. record then makes a real recording file of random bytes. Tests call StartUpload and
 * poll the callbacks, the server log and the local file until the upload ends.
 */
package com.galvonex.tlcsl.screenrecordlib;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.media.projection.IMediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.facebook.AccessToken;
import com.talrevex.spacecc.GameActivity;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

import stubs.server.StandInServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = UploadTest.ShadowRec.class)
public class UploadTest {
	@Implements(ScreenRecorder.class)
	public static class ShadowRec {
		/**
		 * Copy-on-write, so the polling loop can read the list while callbacks append to it.
		 */
		static final List<String> calls = new CopyOnWriteArrayList<>();
		@Implementation protected void JNIonRecordStart(String f) { calls.add("rec " + f); }
		@Implementation protected void JNIonRecordStop(String f, int t) { calls.add("recstop"); }
		@Implementation protected void JNIonUploadStart(String f, String s) { calls.add("start " + s + " " + f); }
		@Implementation protected void JNIonUploadStop(String f, String s, boolean ok) { calls.add("stop " + s + " " + ok + " " + f); }
		@Implementation protected void JNIonError(int c, String m) { calls.add("error " + c); }
	}

	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	final List<String> calls = ShadowRec.calls;
	byte[] video;
	StandInServer server;
	Activity act;
	ScreenRecorder rec;
	File ftp, file;

	// the server, the addresses, and the game as GameActivity builds it
	void open(long quota, int uploadRate) throws Exception {
		calls.clear();
		AccessToken.setCurrentAccessToken(null);
		// Each run gets a fresh FTP folder. A quota of 1000 bytes makes the server refuse larger
		// files, and a nonzero rate slows uploads.
		server = StandInServer.start(ftp = tmp.newFolder(), null, quota, 1 << 20, uploadRate);
		Application app = RuntimeEnvironment.getApplication();
		// Both stored URLs point at the local server, so every upload and info request reaches it.
		PreferenceManager.getDefaultSharedPreferences(app).edit()
			.putString("SRLHamiURL", server.url()).putString("SRLGraphURL", server.url()).commit();
		act = Robolectric.buildActivity(GameActivity.class).setup().get();
		Field f = GameActivity.class.getDeclaredField("mScreenRecorder");
		f.setAccessible(true);
		rec = (ScreenRecorder) f.get(act);
	}

	@After
	public void close() { if (server != null) server.stop(); }

	// runs the main looper (advancing its clock by step ms) until c holds, for at most 20 s
	static void until(long step, BooleanSupplier c) throws Exception {
		// Every 20 ms of real time, the main looper is idled with its clock moved step ms, for at
		// most 20 s, so posted delays pass at the test's pace.
		for (long end = System.currentTimeMillis() + 20000; !c.getAsBoolean() && System.currentTimeMillis() < end; Thread.sleep(20))
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step));
		assertTrue(c.getAsBoolean());
	}

	void fbOnly() {
		// The granted publish_actions permission enables Facebook, and SetUploadSite(false, true)
		// then leaves Facebook as the only site.
		AccessToken.setCurrentAccessToken(new AccessToken("tok", List.of("publish_actions"), List.of()));
		rec.SetUploadSite(false, true);
	}

	// plays the capture screen's OK with a projection, writes the recording at the reported path, stops
	void record(String name, int size) throws Exception {
		calls.clear();
		// StartRecord is polled until it accepts. The capture screen is then answered with a
		// projection whose methods return defaults.
		until(0, () -> rec.StartRecord("42", "ann", name));
		Binder binder = new Binder();
		binder.attachInterface((IMediaProjection) Proxy.newProxyInstance(IMediaProjection.class.getClassLoader(), new Class<?>[] {IMediaProjection.class}, (p, m, a) ->
			m.getName().equals("asBinder") ? binder : m.getReturnType() == boolean.class ? true : m.getReturnType() == int.class ? 0 : null),
			IMediaProjection.class.getName());
		Bundle b = new Bundle();
		b.putBinder(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, binder);
		ShadowActivity sa = shadowOf(act);
		sa.receiveResult(sa.getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().putExtras(b));
		until(0, () -> calls.size() > 0);
		// The first callback is "rec " plus the path, so substring(4) leaves the path.
		file = new File(calls.get(0).substring(4));
		// Seed 7, so the content is the same on every run.
		new Random(7).nextBytes(video = new byte[size]);
		Files.write(file.toPath(), video);
		rec.StopRecord();
		until(0, () -> calls.contains("recstop"));
		calls.clear();
	}

	/**
	 * How many server log lines contain part.
	 */
	long count(String part) { return server.log.stream().filter(l -> l.contains(part)).count(); }

	@Test
	public void sitesNeedATokenWithPublishActions() throws Exception {
		open(1, 0);
		// With no token only site 1 is offered, whatever is asked for.
		assertEquals(1, rec.GetUploadSites());
		rec.SetUploadSite(true, true);
		assertEquals(1, rec.GetUploadSites());
		// With publish_actions in both lists, only site 1 is offered. Once it is in the first list
		// alone, both sites give 3.
		AccessToken.setCurrentAccessToken(new AccessToken("t", List.of("publish_actions"), List.of("publish_actions")));
		rec.SetUploadSite(true, true);
		assertEquals(1, rec.GetUploadSites());
		AccessToken.setCurrentAccessToken(new AccessToken("t", List.of("publish_actions"), List.of()));
		rec.SetUploadSite(true, true);
		assertEquals(3, rec.GetUploadSites());
	}

	@Test
	public void cdnUploadThenVideoInfoThenDelete() throws Exception {
		open(Long.MAX_VALUE, 0);
		record("cdn", 3000000);
		rec.StartUpload();
		until(0, () -> !file.exists());
		assertArrayEquals(video, Files.readAllBytes(new File(ftp, file.getName()).toPath()));
		// A successful upload reports stop true and then a stop false for the same file, and both
		// are asserted.
		assertEquals(List.of("start CDN " + file, "stop CDN true " + file, "stop CDN false " + file), calls);
		String info = server.log.get(server.log.size() - 1);
		// The last request posts the video info: user id, account, the name-account title,
		// duration, the uploaded file name and its byte size.
		assertTrue(info, info.startsWith("POST /video {AppUserId=42, UserAccount=ann, VideoName=cdn-ann, duration=")
			&& info.endsWith(", name=" + file.getName() + ", size=" + video.length + "} 200"));
	}

	@Test
	public void cdnUploadResumesWhereItStopped() throws Exception {
		open(Long.MAX_VALUE, 4 << 20); // 4 MB/s, so the upload is still running when stopped
		record("resume", 10 << 20);
		rec.StartUpload();
		File got = new File(ftp, file.getName());
		// Stopped once at least 1 MiB has arrived, while 10 MiB at 4 MiB/s still needs seconds.
		until(0, () -> got.length() >= 1 << 20);
		rec.StopUpload();
		until(0, () -> calls.contains("stop CDN false " + file));
		assertTrue(got.length() < video.length);
		rec.StartUpload();
		until(0, () -> calls.contains("stop CDN true " + file));
		assertArrayEquals(video, Files.readAllBytes(got.toPath()));
		// Exactly one FTP REST must ask to resume at 1 MiB or more; substring(9) drops "FTP REST
		// ".
		assertEquals(1, server.log.stream().filter(l -> l.matches("FTP REST \\d+") && Long.parseLong(l.substring(9)) >= 1 << 20).count());
	}

	@Test
	public void facebookUploadInTheServersChunks() throws Exception {
		open(Long.MAX_VALUE, 0);
		fbOnly();
		record("fb", 3000000);
		rec.StartUpload();
		until(0, () -> !file.exists());
		assertEquals(List.of("start Facebook " + file, "stop Facebook true " + file, "stop Facebook false " + file), calls);
		StandInServer.Upload u = server.uploads.values().iterator().next();
		assertArrayEquals(video, u.data.toByteArray());
		assertEquals("fb-ann", u.title);
		// 3,000,000 bytes in 1 MiB chunks give transfers at offsets 0, 1048576 and 2097152, the
		// last one 902848 bytes, each sent once.
		for (int off : new int[] {0, 1 << 20, 2 << 20})
			assertEquals(1, count("start_offset=" + off + ", upload_phase=transfer"));
		assertEquals(3, count("upload_phase=transfer"));
	}

	@Test
	public void cdnErrors() throws Exception {
		open(1000, 0); // the server takes no file over 1000 bytes
		// Nothing has been recorded yet, so the upload reports a missing file.
		rec.StartUpload();
		until(0, () -> calls.contains("error " + SRLErrorBean.SRL_UPLOADING_CDN_FILE_IS_NOT_EXISTS));
		record("refused", 3000000);
		rec.StartUpload();
		// The second StartUpload comes while the first runs and is refused.
		rec.StartUpload();
		// Steps of 3 s make posted delays pass quickly.
		until(3000, () -> calls.contains("stop CDN false " + file));
		assertEquals(List.of("start CDN " + file, "error " + SRLErrorBean.SRL_UPLOADING_FILE_IS_RUNNING,
			"error " + SRLErrorBean.SRL_UPLOADING_CDN_FILE_INIT_FAIL, "stop CDN false " + file), calls);
		// The log holds four status requests in all, and the refused file is kept.
		assertEquals(4, count("GET /status"));
		assertTrue(file.exists());
	}

	@Test
	public void facebookErrors() throws Exception {
		open(Long.MAX_VALUE, 0);
		fbOnly();
		record("gone", 3000000);
		// The recording is deleted before upload, to reach the missing-file error.
		file.delete();
		rec.StartUpload();
		until(0, () -> calls.contains("error " + SRLErrorBean.SRL_UPLOADING_FACEBOOK_FILE_IS_NOT_EXISTS));
		record("chunk", 3000000);
		rec.StartUpload();
		shadowOf(Looper.getMainLooper()).idle();
		// Waits up to 10 s of real time for the server to accept the upload session start.
		for (int i = 0; i < 500 && count("upload_phase=start} 200") == 0; i++) Thread.sleep(20);
		server.uploads.clear(); // the server forgets the session: it refuses every chunk
		until(3000, () -> calls.contains("stop Facebook false " + file));
		assertEquals(List.of("start Facebook " + file, "error " + SRLErrorBean.SRL_UPLOADING_FACEBOOK_CHUNK_FILE_FAIL,
			"stop Facebook false " + file), calls);
		// Four transfer requests reach the server before the upload is reported as failed.
		assertEquals(4, count("upload_phase=transfer"));
	}
}
