/*
 * Robolectric tests of ImageHandler in assisted-help mode. The options dialog's rows depend on
 * whether a camera exists, and each row starts a capture or document pick with its own request
 * code. handleActivityResult turns a result into a Message on the test handler. Message 4000
 * carries a JSON upload request, which upload() runs through the service's imageUpload task to a
 * SupportServer. Message 4003 reports a file that is too large. Files live in a temp
 * external-storage directory set before each test.
 */
package com.fenlanix.android.esnuilib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.fenlanix.android.esnuilib.activities.SprtMainActivity;
import com.fenlanix.android.taskInfra.taskLaunchData;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;

import supportserver.SupportServer;

/** The attachment options dialog, and a picked file to an upload request. */
@RunWith(RobolectricTestRunner.class)
public class ImageHandlerTest {

	private SprtMainActivity a;
	/**
	 * Message.obtain(m) copies each message, because the original may be recycled after dispatch.
	 */
	private final List<Message> got = new ArrayList<>();
	/**
	 * The callback returns true from add, so the message counts as handled.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper(), m -> got.add(Message.obtain(m)));

	@Before
	public void setUp() throws Exception {
		a = AppHarness.launch(SprtMainActivity.HelpMode.ASSISTED_HELP_MODE);
		ShadowEnvironment.setExternalStorageDirectory(Files.createTempDirectory("ext"));
	}

	/**
	 * Opens the dialog, clicks the given row and returns the activity it started for a result.
	 */
	private IntentForResult choose(ImageHandler h, int row) {
		h.selectImage(false);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(row);
		return shadowOf(a).getNextStartedActivityForResult();
	}

	/** Runs the request through the service's imageUpload task, as the app does; true if it succeeded. */
	private boolean upload(JSONObject request) {
		// result[0] marks completion and result[1] holds the task's outcome. An array lets the
		// lambda write both.
		boolean[] result = new boolean[2];
		a.getConnectedService().runCommands("imageUpload", taskLaunchData.taskRunMode.MULTI_INSTANCE, request,
				d -> { result[0] = true; result[1] = d.result; });
		AppHarness.await(() -> result[0]);
		return result[1];
	}

	@Test
	public void optionsDialogRowsAndChoices() {
		// With one camera registered the dialog has three rows: photo, video and gallery.
		ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
		ImageHandler h = new ImageHandler(a, "u", handler);
		h.selectImage(true);
		ListView list = ShadowAlertDialog.getLatestAlertDialog().getListView();
		ListAdapter rows = list.getAdapter();
		assertEquals(3, rows.getCount());
		// With selectImage(true) the first row is shown disabled while the second stays enabled.
		assertFalse(rows.getView(0, null, list).isEnabled());
		assertTrue(rows.getView(1, null, list).isEnabled());
		IntentForResult photo = choose(h, 0), video = choose(h, 1), gallery = choose(h, 2);
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, photo.intent.getAction());
		assertEquals(ImageHandler.REQUEST_CODE_OPEN_CAMERA, photo.requestCode);
		assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, video.intent.getAction());
		assertEquals(ImageHandler.REQUEST_CODE_OPEN_CAMERA_FOR_VIDEO, video.requestCode);
		assertEquals(Intent.ACTION_OPEN_DOCUMENT, gallery.intent.getAction());
		assertEquals(ImageHandler.REQUEST_CODE_OPEN_GALLERY, gallery.requestCode);

		// With no camera, only the gallery row remains.
		ShadowCamera.clearCameraInfo();
		h = new ImageHandler(a, "u", handler);
		h.selectImage(false);
		rows = ShadowAlertDialog.getLatestAlertDialog().getListView().getAdapter();
		assertEquals(1, rows.getCount());
		assertEquals(a.getString(R.string.image_upload_from_gallery), rows.getItem(0).toString());
	}

	@Test
	public void cameraPhotoUploadRequestReachesServer() throws Exception {
		SupportServer server = SupportServer.start();
		try {
			ESPrefs.saveConnectHostURL(server.baseUrl());
			// A camera result arrives with no Intent, so the file is read from the storage root.
			Files.write(new File(Environment.getExternalStorageDirectory(), "temp.jpg").toPath(), new byte[] {1, 2, 3});
			new ImageHandler(a, ESPrefs.getImageUploadUrl(a, "s1"), handler)
					.handleActivityResult(ImageHandler.REQUEST_CODE_OPEN_CAMERA, Activity.RESULT_OK, null);
			AppHarness.await(() -> got.size() == 1);
			assertEquals(4000, got.get(0).what);
			JSONObject request = (JSONObject) got.get(0).obj;
			String name = request.getString("image_name");
			// The generated name is "img_", 8 digits, "_", 6 digits, and the extension .jpg.
			assertTrue(name, name.matches("img_\\d{8}_\\d{6}\\.jpg"));
			assertTrue(upload(request));
			assertArrayEquals(new byte[] {1, 2, 3}, server.upload(name));
			// A storage root that cannot be listed sends no request.
			ShadowEnvironment.setExternalStorageDirectory(new File(Environment.getExternalStorageDirectory(), "absent").toPath());
			new ImageHandler(a, "u", handler).handleActivityResult(ImageHandler.REQUEST_CODE_OPEN_CAMERA, Activity.RESULT_OK, null);
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(1, got.size());
		} finally {
			server.close();
		}
	}

	/** A document provider that reports a name but no size and no type, as some do. */
	public static class Docs extends ContentProvider {
		public boolean onCreate() { return true; }
		public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
			MatrixCursor c = new MatrixCursor(new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
			c.addRow(new Object[] {"beach.png", null});
			return c;
		}
		public ParcelFileDescriptor openFile(Uri u, String mode) throws FileNotFoundException {
			return ParcelFileDescriptor.open(new File(Environment.getExternalStorageDirectory(), "beach.png"), ParcelFileDescriptor.MODE_READ_ONLY);
		}
		public String getType(Uri u) { return null; }
		public Uri insert(Uri u, ContentValues v) { return null; }
		public int delete(Uri u, String s, String[] a) { return 0; }
		public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
	}

	@Test
	public void galleryPickWithoutTypeOrSizeOrQueryUploadsAndLogsNoToken() throws Exception {
		SupportServer server = SupportServer.start();
		try {
			ESPrefs.saveConnectHostURL(server.baseUrl());
			ESPrefs.saveJWTSessionToken("session-token-1");
			// Registers Docs under the authority "docs", which is the Uri the first pick uses.
			Robolectric.setupContentProvider(Docs.class, "docs");
			Files.write(new File(Environment.getExternalStorageDirectory(), "beach.png").toPath(), new byte[] {4, 5, 6});
			ImageHandler h = new ImageHandler(a, ESPrefs.getImageUploadUrl(a, "s1"), handler);
			h.handleActivityResult(ImageHandler.REQUEST_CODE_OPEN_GALLERY, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://docs/1")));
			// A provider that answers no query: the name comes from the Uri.
			h.handleActivityResult(ImageHandler.REQUEST_CODE_OPEN_GALLERY, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://absent/clip.png")));
			AppHarness.await(() -> got.size() == 2);
			JSONObject request = (JSONObject) got.get(0).obj;
			String name = request.getString("image_name");
			assertTrue(name, name.matches("img_\\d{8}_\\d{6}\\.png"));
			// The provider gave no size, so 3 is the count of bytes actually read.
			assertEquals(3, request.getInt("size"));
			assertTrue(((JSONObject) got.get(1).obj).getString("image_name").matches("img_\\d{8}_\\d{6}\\.png"));
			assertTrue(upload(request));
			assertArrayEquals(new byte[] {4, 5, 6}, server.upload(name));
			// No log line may contain the session token.
			for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
				assertFalse(item.msg, item.msg.contains("session-token-1"));
			}
		} finally {
			server.close();
		}
	}

	@Test
	public void tooLargeGives4003AndCancelledIsIgnored() throws Exception {
		// setLength makes a 16,000,000-byte file without writing data; that size must be rejected.
		File big = new File(Environment.getExternalStorageDirectory(), "clip.mp4");
		try (RandomAccessFile f = new RandomAccessFile(big, "rw")) {
			f.setLength(16000000);
		}
		ImageHandler h = new ImageHandler(a, "u", handler);
		// A cancelled result sends no message, so only the oversized video produces one, code
		// 4003.
		h.handleActivityResult(ImageHandler.REQUEST_CODE_OPEN_GALLERY, Activity.RESULT_CANCELED, new Intent());
		h.handleActivityResult(ImageHandler.REQUEST_CODE_OPEN_CAMERA_FOR_VIDEO, Activity.RESULT_OK,
				new Intent().setData(Uri.fromFile(big)));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, got.size());
		assertEquals(4003, got.get(0).what);
	}
}
