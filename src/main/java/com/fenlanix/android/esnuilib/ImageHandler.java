/*
 * Lets the user pick an upload source (camera photo, camera video or a gallery document), launches
 * the matching activity, and turns its result into an upload request posted to the Handler given
 * to the constructor. The host must call selectImage and then forward its onActivityResult to
 * handleActivityResult, which routes by request code to one of three upload methods. Each upload
 * method measures the file's size, checks it against FILE_UPLOAD_SIZE_LIMIT, and either builds a
 * JSONObject and posts it as message 4000, or sends empty message 4003. The option list is built
 * once in the constructor and shared by the dialog adapter and the click handler.
 */
package com.fenlanix.android.esnuilib;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenlanix.android.esnuilib.utility.FontUtil;
import com.fenlanix.android.esnuilib.utility.UiUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONObject;

public class ImageHandler {

	private Activity mActivity;
	String mUrl;
	public static final int REQUEST_CODE_OPEN_GALLERY=2001;
	private Handler mHandler;
	/**
	 * Set once in the constructor to the WebView's default user agent with " SPRT" appended.
	 */
	String userAgent;
	/**
	 * Counted in whole millions of bytes, because every check divides the byte size by 1000000.
	 */
	public static final int FILE_UPLOAD_SIZE_LIMIT = 16;

	/**
	 * Renders mItemList, the same list that selectImage passes in as items.
	 */
	public class ImageAdapter extends ArrayAdapter<Item> {

		public ImageAdapter(Activity context, int resource,
				int textViewResourceId, ArrayList<Item> items) {
			super(context, resource, textViewResourceId, items);
		}

		public View getView(int position, View convertView, ViewGroup parent) {

			// A new row is inflated on every call, and convertView is not used.
			View v = LayoutInflater.from(mActivity).inflate(R.layout.attach_image_list_raw, null);

			TextView iconTextView = v.findViewById(R.id.icon_textView);
			TextView titleTextView = v.findViewById(R.id.title_textView);
			ImageView imgView = v.findViewById(R.id.icon_imageView);

			// A resourceID of 0 draws the item's icon text as a glyph in the bundled icon font;
			// any other value shows that drawable.
			if (mItemList.get(position).resourceID == 0) {
				iconTextView.setTypeface(FontUtil.getTypeface(mActivity, "fonts/fontawesome-webfont.ttf"));
				iconTextView.setText(mItemList.get(position).icon);
			} else {
				imgView.setImageResource(mItemList.get(position).resourceID);
			}

			titleTextView.setText(mItemList.get(position).text);

			// Position 0 is the camera photo entry when a camera is present, and the gallery entry
			// otherwise, which stays enabled.
			if (mIsLiveFeedON && mIsCameraPresent && position == 0) {
				v.setEnabled(false);
				v.setOnClickListener(null);
			}

			return v;
		}
	}

	/**
	 * Filled once by initOptionList in the order camera photo, camera video, gallery. The adapter
	 * and the dialog's click index both read it by position.
	 */
	private ArrayList<Item> mItemList = new ArrayList<>();

	/**
	 * Written by each selectImage call and read by the adapter while it builds rows.
	 */
	private boolean mIsLiveFeedON = false;
	boolean mIsCameraPresent = false;
	SprtIconHandler sprtIconHandler = null;
	public static final int REQUEST_CODE_OPEN_CAMERA_FOR_VIDEO=2002;

	public static final int REQUEST_CODE_OPEN_CAMERA=2000;

	/**
	 * The WebView is created only to read its user agent. mIsCameraPresent and sprtIconHandler
	 * must be set before initOptionList, because the list depends on both.
	 */
	public ImageHandler(Activity context, String url, Handler handler) {
		mActivity = context;
		mUrl = url;
		mHandler = handler;
		WebView wv = new WebView(context);
		userAgent = wv.getSettings().getUserAgentString();
		userAgent = userAgent + " SPRT";
		mIsCameraPresent =  isCameraPresent();
		sprtIconHandler = SprtIconHandler.getIconLocatorObject(context);
		initOptionList();
	}

	/**
	 * With a camera the list has three entries; without one it has only the gallery entry. Both
	 * camera entries look up the same camera_icon drawable but carry different icon strings.
	 */
	private void initOptionList() {
		int resID;
		if(mIsCameraPresent) {
			resID = sprtIconHandler.getDrawableID("camera_icon");
			Item item = new Item(mActivity.getString(R.string.image_upload_from_camera), mActivity.getString(R.string.camera_icon), resID);
			mItemList.add(item);

			resID = sprtIconHandler.getDrawableID("camera_icon");
			item = new Item(mActivity.getString(R.string.video_upload_from_camera), mActivity.getString(R.string.record_video_icon), resID);
			mItemList.add(item);
		}

		resID = sprtIconHandler.getDrawableID("gallery_icon");
		Item item = new Item(mActivity.getString(R.string.image_upload_from_gallery), mActivity.getString(R.string.gallery_icon), resID);
		mItemList.add(item);
	}

	/**
	 * Returns false both when no camera is reported and when the camera count cannot be read.
	 */
	public static boolean isCameraPresent() {
		boolean isCameraPresent = false;
		try {
			int numberOfCameras = Camera.getNumberOfCameras();

			if (numberOfCameras > 0)
				isCameraPresent = true;
			else
				isCameraPresent = false;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return isCameraPresent;
	}

	public void selectImage(boolean isLiveFeedON) {
		mIsLiveFeedON = isLiveFeedON;
		ImageAdapter adapter = new ImageAdapter(mActivity, android.R.layout.select_dialog_item, android.R.id.text1, mItemList);
        new AlertDialog.Builder(mActivity)
				.setTitle(R.string.select_options)
				.setAdapter(adapter, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int item) {

						// Entries are matched by their label, not by index, so the same handler
						// works whether or not the camera entries exist.
						if (mItemList.get(item).text.equals(mActivity.getString(R.string.image_upload_from_camera))) {
							Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
							// The photo is written to temp.jpg in the external storage root, where
							// uploadCameraPhoto later looks for it.
							intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(Environment.getExternalStorageDirectory(), "temp.jpg")));
							mActivity.startActivityForResult(intent, REQUEST_CODE_OPEN_CAMERA);
						} else if (mItemList.get(item).text.equals(mActivity.getString(R.string.video_upload_from_camera))) {
							Intent takeVideoIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
							// No output location is given, so the video's Uri comes back in the
							// result Intent.
							mActivity.startActivityForResult(takeVideoIntent, REQUEST_CODE_OPEN_CAMERA_FOR_VIDEO);
						} else if (mItemList.get(item).text.equals(mActivity.getString(R.string.image_upload_from_gallery))) {
							Intent imageIntent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
							// set the intent to get a list of openable files
							imageIntent.addCategory(Intent.CATEGORY_OPENABLE);
							imageIntent.setType("image/*");

							imageIntent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"image/*", "video/*"});
							mActivity.startActivityForResult(imageIntent, REQUEST_CODE_OPEN_GALLERY);
						}
					}
				}).show();
	}
			
	/**
	 * Cancelled or failed results and unknown request codes are ignored, so nothing is sent to the
	 * Handler.
	 */
	public void handleActivityResult(int requestCode, int resultCode, Intent data) {
		if(resultCode == Activity.RESULT_OK) {
			if (requestCode == REQUEST_CODE_OPEN_CAMERA) {
				uploadCameraPhoto(data);
			} else if (requestCode == REQUEST_CODE_OPEN_CAMERA_FOR_VIDEO) {
				uploadCameraVideo(data);
			} else if (requestCode == REQUEST_CODE_OPEN_GALLERY) {
				uploadGalleryFile(data);
			}
		}
	}

	/**
	 * The Intent is not read; the photo is found by the temp.jpg name that selectImage passed to
	 * the camera.
	 */
	private void uploadCameraPhoto(Intent data) {
		File f = new File(Environment.getExternalStorageDirectory().toString());
		// If no temp.jpg is listed, f stays the storage directory itself. A root that cannot be
		// listed is searched as an empty one.
		File[] files = f.listFiles();
		for (File temp : files != null ? files : new File[0]) {
			if (temp.getName().equals("temp.jpg")) {
				f = temp;
				break;
			}
		}
		int size = 0;
		try {
			// If temp.jpg was not found, f is the storage directory, and opening a directory as a
			// stream throws, which leads to the return below.
			InputStream inputStream = new FileInputStream(f);
			// available() on a freshly opened file stream is taken as the file's length.
			size = inputStream.available();
			inputStream.close();
		} catch (Exception e) {
			e.printStackTrace();
			// If the file cannot be opened, nothing is uploaded.
			return;
		}
		// Integer division counts whole millions of bytes, so 15,999,999 bytes gives 15 and
		// uploads, while 16,000,000 gives 16 and is rejected.
		if (size / 1000000 < FILE_UPLOAD_SIZE_LIMIT) {
			// The timestamped name is always .jpg, and deleteFile true makes the request carry the
			// File with mime_type "image".
			JSONObject jsonData = buildImageUploadRequest(null, f,generateImageName(f.getAbsolutePath()),true,size,"image/jpeg");
			sendMessage(jsonData);
		}else{
			//For Image size is greater the 16MB
			mHandler.sendEmptyMessage(4003);
		}
	}

	/**
	 * The returned Uri's path is treated as a local file path. If no Uri is returned, nothing is
	 * sent.
	 */
	private void uploadCameraVideo(Intent data){

		Uri selectedFileUri = data.getData();
		if(selectedFileUri != null) {
			File f = new File(selectedFileUri.getPath());
			int size = 0;
			try {
				InputStream inputStream = new FileInputStream(f);
				size = inputStream.available();
				inputStream.close();
			} catch (Exception e) {
				e.printStackTrace();
				// When that path cannot be opened as a file, the same Intent goes through the
				// content-resolver route instead.
				uploadGalleryFile(data);
				return;
			}
			if (size / 1000000 < FILE_UPLOAD_SIZE_LIMIT) {
				String[] stringSelectedPath = selectedFileUri.getPath().split("/");
				String imgName = stringSelectedPath[stringSelectedPath.length - 1];
				String type = "video/mpeg";
				// With one dot, "VID_1.mp4" becomes video_ plus date and time plus ".mp4"; other
				// names pass through unchanged.
				imgName = generateFileName(imgName, type);
				JSONObject jsonData = buildImageUploadRequest(null, f, imgName, false, size, type);
				sendMessage(jsonData);
			}else{
				//For Image size is greater the 16MB
				mHandler.sendEmptyMessage(4003);
			}
		}
	}
	private void uploadGalleryFile(Intent data){

		Uri selectedFileUri = data.getData();
		ContentResolver cR = mActivity.getContentResolver();
		String mimeType = cR.getType(selectedFileUri);
		// A provider that reports no type is taken as an image, the picker's first type.
		if (mimeType == null) {
			mimeType = "image/*";
		}
		int size = 0;
		// If the provider's query fails, the name is taken from the Uri.
		String imgName = selectedFileUri.getLastPathSegment();
		if (selectedFileUri != null) {
			try {
				// The name and size come from the provider's OpenableColumns.
				Cursor returnCursor = mActivity.getContentResolver().query(selectedFileUri, null, null, null, null);
				returnCursor.moveToFirst();
				imgName = returnCursor.getString(returnCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
				int sizeIndex = returnCursor.getColumnIndex(OpenableColumns.SIZE);
				if(!returnCursor.isNull(sizeIndex)){
					size = returnCursor.getInt(sizeIndex);
				}
				returnCursor.close();
				// Some providers report no size, or a null size. In that case the stream's
				// bytes are counted.
				if(size == 0) {
					// Counting with an 8192-byte buffer: a 20,000-byte stream reads 8192, 8192 and
					// 3616, totalling 20,000.
					InputStream imageStream = mActivity.getContentResolver().openInputStream(selectedFileUri);
					byte[] buf = new byte[8192];
					for (int n; (n = imageStream.read(buf)) != -1; )
						size += n;
					imageStream.close();
					Log.d("inputstream","*********"+size);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			// If an exception is thrown before any size is found, size stays 0, so the check
			// passes and the request is still sent.
			if (size / 1000000 < FILE_UPLOAD_SIZE_LIMIT) {
				imgName = generateFileName(imgName, mimeType);
				// A Uri and no File are passed, so the request carries image_path.
				JSONObject jsonData = buildImageUploadRequest(selectedFileUri, null, imgName, false, size, mimeType);
				Log.d("jsonData", imgName + ", " + size + " bytes");
				sendMessage(jsonData);
			}else{
				//For Image size is greater the 16MB
				mHandler.sendEmptyMessage(4003);
			}
		}
	}
	
	private JSONObject buildImageUploadRequest(Uri imagePath, File f, String imageName, boolean deleteFile, int size,String mimeType){
		JSONObject jsonData = null;
		try {
			jsonData = new JSONObject();
			jsonData.put("url", mUrl);
			if(deleteFile){
				jsonData.put("file", f);
				jsonData.put("mime_type", "image");
			}else{
				if(imagePath != null)
					jsonData.put("image_path", imagePath);
				else
					jsonData.put("file", f);
				jsonData.put("mime_type", mimeType.contains("video")?"video":"image");
			}
			jsonData.put("image_name", imageName);
			jsonData.put("user_agent", userAgent);
			jsonData.put("delete_file", deleteFile);
			jsonData.put("size", size);
			jsonData.put("userAgent", UiUtil.getUserAgent(mActivity));
			jsonData.put("token", ESPrefs.getJWTSessionToken());

		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return jsonData;
	}
	
	/**
	 * The path is not used. The name is img_, then MMddyyyy, then _, then HHmmss, then .jpg, taken
	 * from local time, so two calls in the same second give the same name.
	 */
	private String generateImageName(String path){
		SimpleDateFormat sdfDate = new SimpleDateFormat("MMddyyyy");
		SimpleDateFormat sdfTime = new SimpleDateFormat("HHmmss");
		
		Date now = new Date();
		String strDate = sdfDate.format(now);
		String strTime = sdfTime.format(now);
		
		String imgName = "img_"+strDate+"_"+strTime+".jpg";
		return imgName;
	}
	/**
	 * Only a name with exactly one dot is renamed. "clip.mp4" with a video type becomes video_
	 * plus date and time plus ".mp4", while "a.b.jpg" or "photo" is returned as given.
	 */
	private String generateFileName(String path,String mimeType){
		String prefix = "img_";
		if(mimeType.contains("video")){
			prefix = "video_";
		}
		String[] stringSelectedPath = path.split("\\.");

		if(stringSelectedPath != null && stringSelectedPath.length == 2){
			SimpleDateFormat sdfDate = new SimpleDateFormat("MMddyyyy");
			SimpleDateFormat sdfTime = new SimpleDateFormat("HHmmss");

			Date now = new Date();
			String strDate = sdfDate.format(now);
			String strTime = sdfTime.format(now);

			String imgName = prefix+strDate+"_"+strTime+"."+stringSelectedPath[stringSelectedPath.length-1];
			return imgName;
		}else{
			return path;
		}
	}
	
	/**
	 * Every upload route ends here, and the JSON travels as the message's obj.
	 */
	private void sendMessage(JSONObject jsonData){
		Message message = new Message();
		// upload request for the handler
		message.what = 4000;
		message.obj = jsonData;
		mHandler.sendMessage(message);
	}

	/**
	 * Immutable option entry. toString returns the label, which the click handler also uses to
	 * identify the choice.
	 */
	public static class Item {
		public final String text;
		public final String icon;
		public final int resourceID;

		public Item(String text, String icon, int resourceID) {
			this.text = text;
			this.icon = icon;
			this.resourceID = resourceID;
		}

		@Override
		public String toString() {
			return text;
		}
	}

	/**
	 * Returns the MediaStore DATA column of the first row, or null when the query returns no
	 * cursor. A missing column makes getColumnIndexOrThrow throw.
	 */
	public String getPath1(Uri uri) {
        String[] projection = {MediaStore.Images.Media.DATA};
        Cursor cursor = mActivity.getContentResolver().query(uri, projection, null, null, null);
        if(cursor!=null) {
            int column_index = cursor
                    .getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            cursor.moveToFirst();
            String path = cursor.getString(column_index);
            cursor.close();
            return path;
        }
        else return null;
    }
    /**
     * Same lookup as getPath1, but the cursor is closed in finally, so it is released even when
     * the column lookup throws.
     */
    public String getRealPathFromURI(Uri contentUri) {
        Cursor cursor = null;
        try {
            String[] proj = { MediaStore.Images.Media.DATA };
            cursor = mActivity.getContentResolver().query(contentUri,  proj, null, null, null);
            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            cursor.moveToFirst();
            return cursor.getString(column_index);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }
	private String copyToTempFile(Uri url) {
		try {
			InputStream is = null;
			if(url.toString().startsWith("content://com.google.android")){
				is = mActivity.getContentResolver().openInputStream(url);
			}else{
				URL newurl = new URL(url.toString());
				is = newurl.openStream();
			}
			
			String path = writeToFile(is);
			return path;

		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Copies the stream into temp.jpg in the external storage root, the same file the camera photo
	 * route reads, overwriting any earlier contents.
	 */
	private String writeToFile(InputStream in) throws IOException{
		OutputStream out;
		String path =null;
		File file;
		try {
			file = new File(Environment.getExternalStorageDirectory(),"temp.jpg");
			out = new FileOutputStream(file);
		} catch (Throwable e) {
			// If the output cannot be opened, the input is closed before the error is rethrown to
			// the caller.
			in.close();
			throw e;
		}
		try {
			byte[] buf = new byte[1024];
			int len;
			while ((len = in.read(buf)) != -1) {
				out.write(buf, 0, len);
			}
			out.flush();
			// The path is set only after the whole copy succeeds, so a failed copy returns null
			// while the output is still closed.
			path = file.getAbsolutePath();

		}catch(Exception e){
			e.printStackTrace();
		} finally {
			try {
				out.close();
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
		
		in.close();
		return path;
	}
	
}
