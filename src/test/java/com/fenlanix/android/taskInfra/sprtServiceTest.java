/*
 * Robolectric tests that run tasks through the launched activity's bound service with runCommands
 * and check what the local SupportServer received. run() turns the asynchronous callback into a
 * boolean by waiting for it, upload() builds the input JSON an imageUpload task reads, and file()
 * writes BYTES to the cache directory so stored bytes can be compared exactly.
 */
package com.fenlanix.android.taskInfra;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.fenlanix.android.communication.Rec;
import com.fenlanix.android.esnuilib.AppHarness;
import com.fenlanix.android.esnuilib.ESPrefs;
import com.fenlanix.android.esnuilib.activities.SprtMainActivity;
import com.fenlanix.android.esnuilib.nexusSession.SprtNexusSessionManager;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import supportserver.SupportServer;

@RunWith(RobolectricTestRunner.class)
public class sprtServiceTest {
	/**
	 * Includes '=' and '%' so any form or URL encoding of the file body would change the stored
	 * bytes and fail assertArrayEquals.
	 */
	private static final byte[] BYTES = {9, 8, '=', '%', 'z', 'z', 7};
	private final SupportServer server = SupportServer.start();
	private SprtMainActivity activity;

	@Before
	public void launch() throws Exception {
		activity = AppHarness.launch(SprtMainActivity.HelpMode.ASSISTED_HELP_MODE);
		ESPrefs.saveConnectHostURL(server.baseUrl());
	}

	@After
	public void stop() {
		server.close();
	}

	private File file(String name) throws Exception {
		File f = new File(activity.getCacheDir(), name);
		Files.write(f.toPath(), BYTES);
		return f;
	}

	private JSONObject upload(File f, String path) throws Exception {
		return new JSONObject().put("image_name", f.getName()).put("file", f).put("delete_file", false)
				.put("token", "t").put("userAgent", "test").put("size", BYTES.length).put("mime_type", "image")
				.put("file_extension", "png").put("url", server.baseUrl() + path);
	}

	private boolean run(String command, JSONObject input) {
		// A one-slot array because the callback lambda cannot assign a local; it stays null until
		// the task reports.
		taskData[] got = new taskData[1];
		activity.getConnectedService().runCommands(command, taskLaunchData.taskRunMode.MULTI_INSTANCE, input, d -> got[0] = d);
		AppHarness.await(() -> got[0] != null);
		return got[0].result;
	}

	/** imageUpload uploads the file and reports true; a file not marked for deletion stays. */
	@Test
	public void imageUploadReportsResult() throws Exception {
		File f = file("shot.png");
		assertTrue(run("imageUpload", upload(f, "api/app/v1/session/s1/uploadfile")));
		assertArrayEquals(BYTES, server.upload("shot.png"));
		assertTrue(f.exists());
	}

	/** An unknown command and an error reply both report false. */
	@Test
	public void unknownCommandAndServerErrorReportFalse() throws Exception {
		assertFalse(run("noSuchTask", new JSONObject()));
		// The upload goes to a path the server answers with an error, so the task reports false.
		assertFalse(run("imageUpload", upload(file("x.png"), "api/nothing")));
	}

	/** The paused frame goes through the launched activity's service to uploadPausedImage, then is deleted. */
	@Test
	public void annotationImageReachesServer() throws Exception {
		// This session_device_id, dev1, is the one the paused-image upload URL must carry.
		ESPrefs.saveFirstContactPayload("{\"session_device_id\":\"dev1\"}");
		File f = file("frame.jpg");
		SprtNexusSessionManager.getInstance().uploadAnnotationImage(activity, f.getPath(), "frame");
		AppHarness.await(() -> !f.exists());
		// Stored with a .jpeg extension whatever the local name, and the await above ends only
		// once the local file is deleted.
		assertArrayEquals(BYTES, server.upload("frame.jpeg"));
		assertEquals("image/jpeg", server.uploadContentType("frame.jpeg"));
		assertTrue(server.requests().contains("POST /api/app/v1/sessiondevice/dev1/uploadPausedImage"));
	}

	/** Losing the network gives the listeners NO_INTERNET_CONNECTION; its return, onNetworkReconnect. */
	@Test
	public void networkLossAndReturnReachListeners() {
		Rec rec = new Rec();
		activity.getConnectedService().getCommunicationMgr().registerListnerToGetUpdate("t", rec);
		AppHarness.setNetwork(false);
		AppHarness.setNetwork(true);
		// Asserted with no wait: both events reach the listener during the setNetwork calls, in
		// that order.
		assertEquals(List.of("error:" + sprtService.NO_INTERNET_CONNECTION, "reconnect"), rec.events);
	}
}
