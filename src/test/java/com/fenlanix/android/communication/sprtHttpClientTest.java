/*
 * Robolectric tests of sprtHttpClient against a local SupportServer. Async and sync requests hand
 * replies to the Rec callback's onMessage. Failures reach onError with the HTTP status, or -1 when
 * there is no connection. Both sendFileViaHttps forms upload bytes that the server then returns by
 * file name. The static helpers request and input build request objects and upload JSON;
 * sprtCommunicationManagerTest also uses request to open a session.
 */
package com.fenlanix.android.communication;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.fenlanix.android.esnuilib.AppHarness;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import supportserver.SupportServer;

@RunWith(RobolectricTestRunner.class)
public class sprtHttpClientTest {
	/**
	 * Shared upload content. Its length, 4, also goes into the "size" field that input writes.
	 */
	static final byte[] BYTES = {7, 1, 2, 3};
	private final SupportServer server = SupportServer.start();

	@After
	public void stop() {
		server.close();
	}

	/**
	 * baseUrl ends with a slash, so paths are given without a leading one, for example base +
	 * "api/nothing". Token, content type and user agent are fixed test values.
	 */
	static sprtHttpClient.Request request(SupportServer server, String path, String payload, String method) {
		sprtHttpClient.Request r = new sprtHttpClient.Request();
		r.m_Url = server.baseUrl() + path;
		r.m_Payload = payload;
		r.m_Methode = method;
		r.m_Token = "t";
		r.m_ContentType = "application/json";
		r.mUserAgent = "test";
		return r;
	}

	/**
	 * Builds the JSON form of an upload with size = BYTES.length. The caller adds either "file" or
	 * "image_path" as the source.
	 */
	static JSONObject input(String name, String mime, String ext) throws Exception {
		return new JSONObject().put("image_name", name).put("delete_file", false).put("token", "t")
				.put("userAgent", "test").put("size", BYTES.length).put("mime_type", mime).put("file_extension", ext);
	}

	/** An async POST and a synchronous PUT hand the reply to onMessage. */
	@Test
	public void replyReachesOnMessage() throws Exception {
		Rec created = new Rec();
		// The async form posts its callback through the given main-looper Handler, which is why
		// the next line pumps the looper with await.
		new sprtHttpClient().sendDataAsynchronously(request(server, "api/selfservice/v1/startSession", "context={}", "POST"),
				new Handler(Looper.getMainLooper()), created);
		AppHarness.await(() -> !created.events.isEmpty());
		// Strips "msg:" and reads the device id, which goes into the PUT path below.
		String dev = new JSONObject(created.events.get(0).substring(4)).getString("session_device_id");
		Rec info = new Rec();
		// The synchronous form calls back before it returns, so the result is checked without
		// waiting.
		new sprtHttpClient().sendDataSynchronously(request(server, "api/app/v1/sessiondevice/" + dev + "/deviceinfo", "{}", "PUT"), info);
		assertEquals(List.of("msg:{\"code\":\"200\"}"), info.events);
	}

	/** A 4xx reply to GET or POST and an unreachable host reach onError with the code; each request frees the client. */
	@Test
	public void failuresReachOnErrorWithCode() {
		Rec rec = new Rec();
		sprtHttpClient client = new sprtHttpClient();
		// The same client is reused for all three calls. Each later call still gets its own
		// result, which shows an earlier failure leaves the client usable.
		client.sendDataSynchronously(request(server, "api/app/v1/connect/000", "", "GET"), rec);
		client.sendDataSynchronously(request(server, "api/nothing", "{}", "POST"), rec);
		sprtHttpClient.Request down = request(server, "", "{}", "POST");
		// Nothing listens on port 1, so the connection fails and the code reported is -1 rather
		// than an HTTP status.
		down.m_Url = "https://localhost:1/";
		client.sendDataSynchronously(down, rec);
		assertEquals(List.of("error:404", "error:404", "error:-1"), rec.events);
	}

	/** The byte[] form, and the JSON form with a File and with a content Uri, deliver the bytes and type. */
	@Test
	public void uploadsDeliverBytesWithContentType() throws Exception {
		String url = server.baseUrl() + "api/app/v1/session/s1/uploadfile";
		// The byte[] form returns the status code directly. The server records a
		// multipart/form-data type for it, as checked below.
		assertEquals(200, new sprtHttpClient().sendFileViaHttps(url, BYTES, "t", "raw.bin", "test"));
		Context ctx = RuntimeEnvironment.getApplication();
		File file = File.createTempFile("img", ".png");
		Files.write(file.toPath(), BYTES);
		// The JSON form returns an object holding mResponseCode. The expected type "image/png"
		// matches mime_type "image" joined with file_extension "png".
		assertEquals(200, new sprtHttpClient().sendFileViaHttps(url, ctx, input("a.png", "image", "png").put("file", file)).mResponseCode);
		Uri uri = Uri.parse("content://media/external/video/1");
		// The shadow content resolver serves these bytes when the video Uri is opened.
		shadowOf(ctx.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(BYTES));
		assertEquals(200, new sprtHttpClient().sendFileViaHttps(url, ctx, input("b.mp4", "video", "mp4").put("image_path", uri)).mResponseCode);

		// Every form must deliver exactly the 4 bytes under the name it was given.
		for (String name : new String[] {"raw.bin", "a.png", "b.mp4"})
			assertArrayEquals(name, BYTES, server.upload(name));
		assertTrue(server.uploadContentType("raw.bin").startsWith("multipart/form-data"));
		assertEquals("image/png", server.uploadContentType("a.png"));
		assertEquals("video/mp4", server.uploadContentType("b.mp4"));
	}
}
