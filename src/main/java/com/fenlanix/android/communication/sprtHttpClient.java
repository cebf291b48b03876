/*
 * Sends HTTP and HTTPS requests and reports each outcome through a comResult and an
 * IcommunicationCallBack. sendDataSynchronously runs on the caller's thread and
 * sendDataAsynchronously on a new thread. Both pick a sender by URL and method, let it fill the
 * shared m_comResult, then pass that to onRequestComplete, which calls onMessage or onError and
 * clears m_working, so one request runs per instance at a time. The two sendFileViaHttps overloads
 * upload a body outside that flow and return their outcome directly, and buildRequestParams builds
 * form-encoded payload strings.
 */
package com.fenlanix.android.communication;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

import org.apache.http.NameValuePair;
import org.json.JSONObject;

public class sprtHttpClient 
{
	public static final String CONTENT_TYPE_APPLICATION_JSON = "application/json;charset=utf-8";
	public static final String CONTENT_TYPE_APPLICATION_X_WWW_FORM = "application/x-www-form-urlencoded;charset=utf-8";
    public static final String GET = "GET";
    public static final String POST = "POST";
    public static final String PUT = "PUT";
	private final static String TAG= "sprtHttpClient";
    /**
     * Describes one request for the send methods. m_Payload is the body for non-GET requests and
     * the text appended to the URL for HTTPS GET; the body senders need it non-null, since its
     * byte length sets the fixed body length.
     */
    public static class Request
    {
    	public String m_Url;
    	public String m_Payload;
    	public String m_Methode;
    	public String m_Token;
    	public String m_ContentType;
		public String mUserAgent;
    }
    
    /**
     * Reason for a failed request, kept in comResult.m_errorCode; NONE together with m_result true
     * is the only combination onRequestComplete treats as success.
     */
    private enum COMM_ERROR_CODE
    {
    	NONE,
    	ILLFORMED_URL,
    	IOEXCEPTION,
    	NOALGOEXCEPTION,
    	KEYMGMTEXCEPTION,
    	GENERALEXCEPTION,
		SERVER_ERROR,
    }
    
	private Request m_Request;
	private Handler m_handler;
	/**
	 * Set when a send method accepts a request and cleared only by onRequestComplete; while it is
	 * true, further send calls on this instance are logged and dropped.
	 */
	private boolean m_working = false;
	private IcommunicationCallBack m_callBack = null;
	
	/**
	 * Result of the latest request, replaced by a fresh comResult at the start of every sender,
	 * including the file uploads, and read by onRequestComplete.
	 */
	private comResult m_comResult = null;
	
	/**
	 * Outcome of one request: m_result becomes true once a response body was read in full, even an
	 * error body, and m_errorCode says whether that body is a failure.
	 */
	public static class comResult
	{
		public  boolean m_result = false;
		public String m_response = null;
		public COMM_ERROR_CODE m_errorCode = COMM_ERROR_CODE.NONE;
		/**
		 * HTTP status code, or -1 when the request failed before a status was read.
		 */
		public int mResponseCode = -1;
	}
	
	public sprtHttpClient()
	{
		// Turns off HttpURLConnection keep-alive for the whole process, so each request opens a
		// new connection instead of reusing a pooled one.
		System.setProperty("http.keepAlive", "false");
	}
	
	/**
	 * Runs the request on the calling thread and invokes the callback before returning; on the
	 * Android main thread the network call throws and is reported through onError.
	 */
	public void sendDataSynchronously(Request data,IcommunicationCallBack call_back)
	{
		Log.d(TAG,"send data sync - start");
		if(false == m_working)
		{
			m_Request = data;
			m_callBack = call_back;
			m_working = true;
			// The route is chosen by a substring match on "https:" anywhere in the URL; only the
			// HTTPS route tells GET apart, while plain HTTP sends every method with a body through
			// sendDataViaHttp.
			if(m_Request.m_Url.contains("https:"))
			{
				if(m_Request.m_Methode.equalsIgnoreCase(GET))
					sendDataViaHttpsGET(m_Request.m_Url,m_Request.m_Payload,m_Request.m_Token,m_Request.mUserAgent);
				else
					sendDataViaHttps(m_Request);
			}
			else
				sendDataViaHttp(m_Request);
			// Runs even after a failure, because each sender catches its own exceptions and leaves
			// the outcome in m_comResult, so m_working is always cleared here.
			onRequestComplete();
		}
		else
		{
			Log.e(TAG,"Already fetching a request and hence ignoring this");
		}
		Log.d(TAG,"send data async - end");
	}
	
	/**
	 * Starts the request on a new thread and returns at once; the outcome reaches the callback
	 * through the given Handler, so the callback runs on that Handler's thread.
	 */
	public void sendDataAsynchronously(Request data,Handler call_back_handler,final IcommunicationCallBack call_back)
	{
		Log.d(TAG,"send data async - start");
		if(false == m_working)
		{
			m_Request = data;
			m_handler = call_back_handler;
			m_callBack= call_back;
			m_working = true;
			Thread communicate_th = new Thread(new Runnable(){
				public void run()
				{
					if(m_Request.m_Url.contains("https:"))
					{
						if(m_Request.m_Methode.equalsIgnoreCase(GET))
							sendDataViaHttpsGET(m_Request.m_Url,m_Request.m_Payload,m_Request.m_Token,m_Request.mUserAgent);
						else
							sendDataViaHttps(m_Request);
					}
					else
						sendDataViaHttp(m_Request);
					// With a null Handler the callback is never invoked and m_working stays true,
					// so this instance ignores every later request.
					onAsyncRequestComplete();
				}
			});
			communicate_th.start();
		}
		else
		{
			Log.e(TAG,"Already fetching a request and hence ignoring this");
		}
		Log.d(TAG,"send data async - end");
	}
	
	/**
	 * Sends m_Payload with m_Methode over TLS, reads the body (the error body for status 400 and
	 * up) and records it in m_comResult. Unlike the other senders, its catch blocks also put the
	 * exception message into m_response, which onRequestComplete passes to onError.
	 */
	private void sendDataViaHttps(Request  data )
	{
		Log.d(TAG,"sending data via https - start");
		m_comResult = new comResult();
		URL      url = null;
		HttpsURLConnection  urlConnection = null;
		OutputStreamWriter writter = null;
		BufferedReader reader = null;
		String str = "";
		try 
		{
			 url = new URL(data.m_Url);
			urlConnection = (HttpsURLConnection) url.openConnection();
			urlConnection.setDoOutput(true);
			urlConnection.setDoInput(true);
			// Fixed-length mode needs the byte count, not the character count; getBytes and
			// OutputStreamWriter both use the platform default charset, so they agree, e.g. the
			// payload "é" is 1 char but 2 UTF-8 bytes.
			urlConnection.setFixedLengthStreamingMode(data.m_Payload.getBytes().length);
			urlConnection.setRequestProperty("Content-Type", data.m_ContentType);
			urlConnection.setRequestProperty("authorization", "JWT " + data.m_Token);
			urlConnection.setRequestProperty("User-Agent",data.mUserAgent);
			urlConnection.setRequestMethod(data.m_Methode);
			// Create the SSL Socket
			SSLContext sslCon = SSLContext.getInstance("TLS");
			// The TLS context gets sprtTrustManager as its only trust manager and is installed
			// with sprtHostNameVerifier on this connection alone, so certificate and host checks
			// are whatever those classes do.
			sprtTrustManager trstMgr = new sprtTrustManager();
			sslCon.init(null, new TrustManager[]{trstMgr}, null);
			sprtHostNameVerifier hstVerfier = new sprtHostNameVerifier();
			// Set the HostNameverfier
			urlConnection.setHostnameVerifier(hstVerfier);
			// Get the socket factory from the context
			SSLSocketFactory sslSF = sslCon.getSocketFactory();
			// Set the socket factory
			urlConnection.setSSLSocketFactory(sslSF);
				
			// getOutputStream opens the connection, so every header, the method and the socket
			// factory must be set before this line.
			writter = new OutputStreamWriter(urlConnection.getOutputStream());
			writter.write(data.m_Payload);
			writter.flush();
			writter.close();
			str = urlConnection.getResponseMessage();
			m_comResult.mResponseCode = urlConnection.getResponseCode();
			// For 400 and above the body comes from getErrorStream, since getInputStream would
			// throw; m_result is still set true below, but SERVER_ERROR makes onRequestComplete
			// pass this body and code to onError.
			if (m_comResult.mResponseCode >= 400) {
				reader = new BufferedReader(new InputStreamReader(urlConnection.getErrorStream()));
				m_comResult.m_errorCode = COMM_ERROR_CODE.SERVER_ERROR;
			} else {
				reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
			}
			String inputLine;
			str = "";
			// Lines are joined without their line breaks, so a multi-line body arrives as a single
			// line.
			while ((inputLine = reader.readLine()) != null)
				str = str + inputLine;
			reader.close();
			m_comResult.m_result = true;
			m_comResult.m_response = str;
		} 
		catch (MalformedURLException exc) 
		{
			m_comResult.m_errorCode = COMM_ERROR_CODE.ILLFORMED_URL;
			m_comResult.m_response = exc.getMessage();
			Log.e(TAG,"URL passed is not correct");
			exc.printStackTrace();
		}
		catch (IOException exc) 
		{
			m_comResult.m_errorCode = COMM_ERROR_CODE.IOEXCEPTION;
			m_comResult.m_response = exc.getMessage();
			Log.e(TAG,"Io exception during open connection");
			exc.printStackTrace();
		} catch (NoSuchAlgorithmException e) {
			m_comResult.m_errorCode = COMM_ERROR_CODE.NOALGOEXCEPTION;
			m_comResult.m_response = e.getMessage();
			Log.e(TAG,"no such algo exception while getting ssl context");
			e.printStackTrace();
		} catch (KeyManagementException e) {
			m_comResult.m_errorCode = COMM_ERROR_CODE.KEYMGMTEXCEPTION;
			m_comResult.m_response = e.getMessage();
			Log.e(TAG,"key mgmt exception while ssl context intialization");
			e.printStackTrace();
		} 
		catch (Exception e) 
		{
			m_comResult.m_errorCode = COMM_ERROR_CODE.GENERALEXCEPTION;
			m_comResult.m_response = e.getMessage();
			Log.e(TAG,"exception occurred : " + e.getMessage());
			e.printStackTrace();
		}
		finally 
		{
			if(urlConnection != null)
			{
				urlConnection.disconnect();
				// Clears m_Url on the caller's Request once a connection was opened, so a Request
				// must be given a new URL before it is sent again.
				data.m_Url = null;
			}
		}
		Log.d(TAG,"sending data via https - end");
	}

	private void sendDataViaHttpsGET(String  uri,String payload,String token,String userAgent)
	{
		Log.d(TAG,"sending data via https - start");
		m_comResult = new comResult();
		URL      url = null;
		HttpsURLConnection  urlConnection = null;
		BufferedReader reader = null;
		String str = "";
		try 
		{
			String _uri_str = uri;
			if(!TextUtils.isEmpty(payload))
				_uri_str += payload;
			url = new URL(_uri_str);
			urlConnection = (HttpsURLConnection) url.openConnection();
			// Create the SSL Socket
			SSLContext sslCon = SSLContext.getInstance("TLS");
			sprtTrustManager trstMgr = new sprtTrustManager();
			sslCon.init(null, new TrustManager[]{trstMgr}, null);
			sprtHostNameVerifier hstVerfier = new sprtHostNameVerifier();
			// Set the HostNameverfier
			urlConnection.setHostnameVerifier(hstVerfier);
			// Get the socket factory from the context
			SSLSocketFactory sslSF = sslCon.getSocketFactory();
			// Set the socket factory
			urlConnection.setSSLSocketFactory(sslSF);
			// Only this GET path sets timeouts: 10 seconds for connecting and 10 for each read.
			urlConnection.setConnectTimeout( 10000 );
			urlConnection.setReadTimeout( 10000 );
			urlConnection.setDoInput(true);
			// Authorization and User-Agent headers are sent only when given, unlike the body
			// senders, which always set them.
			if (token != null) {
				urlConnection.setRequestProperty("authorization", "JWT " + token);
			}
			if (userAgent !=null){
				urlConnection.setRequestProperty("User-Agent",userAgent);
			}
			str = urlConnection.getResponseMessage();
			m_comResult.mResponseCode = urlConnection.getResponseCode();
			Log.d(TAG, "Request Code :" + m_comResult.mResponseCode);
			// No error-stream branch here: for status 400 and up getInputStream throws, giving
			// IOEXCEPTION with m_response null, so a 404 reaches onError as "Error occurred :404",
			// built from the code stored just above.
			reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
			String inputLine;
			str = "";
			while ((inputLine = reader.readLine()) != null)
				str = str + inputLine;
			reader.close();
			urlConnection.disconnect();
			m_comResult.m_result = true;
			m_comResult.m_response = str;
		} 
		catch (MalformedURLException exc) 
		{
			m_comResult.m_errorCode = COMM_ERROR_CODE.ILLFORMED_URL;
			Log.e(TAG,"URL passed is not correct");
			exc.printStackTrace();
		}
		catch (IOException exc) 
		{
			m_comResult.m_errorCode = COMM_ERROR_CODE.IOEXCEPTION;
			Log.e(TAG,"Io exception during open connection");
			exc.printStackTrace();
		} catch (NoSuchAlgorithmException e) {
			m_comResult.m_errorCode = COMM_ERROR_CODE.NOALGOEXCEPTION;
			Log.e(TAG,"no such algo exception while getting ssl context");
			e.printStackTrace();
		} catch (KeyManagementException e) {
			m_comResult.m_errorCode = COMM_ERROR_CODE.KEYMGMTEXCEPTION;
			Log.e(TAG,"key mgmt exception while ssl context intialization");
			e.printStackTrace();
		} 
		catch (Exception e) 
		{
			m_comResult.m_errorCode = COMM_ERROR_CODE.GENERALEXCEPTION;
			Log.e(TAG,"exception occurred : " + e.getMessage());
			e.printStackTrace();
		}
		finally 
		{
			if(urlConnection != null)
			{
				urlConnection.disconnect();
			}
		}
		Log.d(TAG,"sending data via https - end");
	}
	
	/**
	 * Sends a request with a body over plain HTTP using m_Methode and the same headers as the
	 * HTTPS sender; the outcome goes only into m_comResult.
	 */
	private boolean sendDataViaHttp(Request data)
	{
		boolean result = false;
		m_comResult = new comResult();
		URL      url = null;
    	HttpURLConnection  urlConnection = null;
    	OutputStreamWriter writter = null;
    	BufferedReader reader = null;
    	String str = "";
    	try
    	{
    		url = new URL(data.m_Url);
    		urlConnection = (HttpURLConnection) url.openConnection();
    		// setFollowRedirects is static, so this sets the default for every HttpURLConnection
    		// created afterwards in the process, not only this one.
    		urlConnection.setFollowRedirects(true);
    		urlConnection.setDoInput(true);
			urlConnection.setDoOutput(true);
			urlConnection.setFixedLengthStreamingMode(data.m_Payload.getBytes().length);
    		urlConnection.setRequestProperty("Content-Type", data.m_ContentType);
    		urlConnection.setRequestProperty("authorization", "JWT " + data.m_Token);
	        urlConnection.setRequestProperty("User-Agent",data.mUserAgent);
    		urlConnection.setRequestMethod(data.m_Methode);
    	    writter = new OutputStreamWriter(urlConnection.getOutputStream());
            writter.write(data.m_Payload);
            writter.flush();
            writter.close();
    		 
			m_comResult.mResponseCode = urlConnection.getResponseCode();
    		// A status of 400 or above makes getInputStream throw, reported as IOEXCEPTION while
    		// mResponseCode already holds that status.
    		reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
			String inputLine;
			str = "";
			while ((inputLine = reader.readLine()) != null) {
				str = str + inputLine;
		    }
			reader.close();
			urlConnection.disconnect();
			m_comResult.m_result = true;
			m_comResult.m_response = str;
		}
    	catch (MalformedURLException exc) 
    	{
    		m_comResult.m_errorCode = COMM_ERROR_CODE.ILLFORMED_URL;
			Log.e(TAG,"URL passed is not correct");
			exc.printStackTrace();
    	}
    	catch (IOException exc) 
    	{
    		m_comResult.m_errorCode = COMM_ERROR_CODE.IOEXCEPTION;
			Log.e(TAG,"Io exception during open connection");
			exc.printStackTrace();
		}
    	catch (Exception e) 
    	{
    		m_comResult.m_errorCode = COMM_ERROR_CODE.GENERALEXCEPTION;
			Log.e(TAG,"exception occurred : " + e.getMessage());
			e.printStackTrace();
    	}
		return result;
	}

	/**
	 * Uploads a byte array as the POST body over TLS outside the m_working and callback flow, and
	 * returns the HTTP status, or -1 if the request failed before one was read; the response body
	 * is left in m_comResult.m_response.
	 */
	public int sendFileViaHttps(String  uri, byte[] photo,String token, String filename,String userAgent) {
		Log.d(TAG,"sending data via https - start");
		m_comResult = new comResult();
		URL      url = null;
		HttpsURLConnection  urlConnection = null;
		OutputStream outputStream = null;
		BufferedReader reader = null;
		String str = "";
		try
		{
			url = new URL(uri);
			urlConnection = (HttpsURLConnection) url.openConnection();
			urlConnection.setDoOutput(true);
			urlConnection.setDoInput(true);
			// The body is exactly photo.length bytes, which is also sent as the content-length
			// header.
			urlConnection.setFixedLengthStreamingMode(photo.length);
			urlConnection.setRequestProperty("Content-Type", "multipart/form-data;boundary=AaB03x87yxdkjnxvi7");
			urlConnection.setRequestProperty("authorization", "JWT " + token);
			urlConnection.setRequestProperty("content-disposition", "file="+filename);
			urlConnection.setRequestProperty("User-Agent",userAgent);
			urlConnection.setRequestProperty("content-length", photo.length+"");
			urlConnection.setRequestMethod("POST");
			// Create the SSL Socket
			SSLContext sslCon = SSLContext.getInstance("TLS");
			sprtTrustManager trstMgr = new sprtTrustManager();
			sslCon.init(null, new TrustManager[]{trstMgr}, null);
			sprtHostNameVerifier hstVerfier = new sprtHostNameVerifier();
			// Set the HostNameverfier
			urlConnection.setHostnameVerifier(hstVerfier);
			// Get the socket factory from the context
			SSLSocketFactory sslSF = sslCon.getSocketFactory();
			// Set the socket factory
			urlConnection.setSSLSocketFactory(sslSF);
			outputStream = urlConnection.getOutputStream();
			outputStream.write(photo);
			outputStream.flush();
			outputStream.close();
			str = urlConnection.getResponseMessage();
			m_comResult.mResponseCode = urlConnection.getResponseCode();
			if (m_comResult.mResponseCode >= 400) {
				reader = new BufferedReader(new InputStreamReader(urlConnection.getErrorStream()));
			} else{
				reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
			}


			String inputLine;
			str = "";
			while ((inputLine = reader.readLine()) != null)
				str = str + inputLine;
			reader.close();
			m_comResult.m_result = true;
			m_comResult.m_response = str;
		}
		catch (MalformedURLException exc)
		{
			m_comResult.m_errorCode = COMM_ERROR_CODE.ILLFORMED_URL;
			Log.e(TAG,"URL passed is not correct");
			exc.printStackTrace();
		}
		catch (IOException exc)
		{
			m_comResult.m_errorCode = COMM_ERROR_CODE.IOEXCEPTION;
			Log.e(TAG,"Io exception during open connection");
			exc.printStackTrace();
		} catch (NoSuchAlgorithmException e) {
			m_comResult.m_errorCode = COMM_ERROR_CODE.NOALGOEXCEPTION;
			Log.e(TAG,"no such algo exception while getting ssl context");
			e.printStackTrace();
		} catch (KeyManagementException e) {
			m_comResult.m_errorCode = COMM_ERROR_CODE.KEYMGMTEXCEPTION;
			Log.e(TAG,"key mgmt exception while ssl context intialization");
			e.printStackTrace();
		}
		catch (Exception e)
		{
			m_comResult.m_errorCode = COMM_ERROR_CODE.GENERALEXCEPTION;
			Log.e(TAG,"exception occurred : " + e.getMessage());
			e.printStackTrace();
		}
		finally
		{
			if(urlConnection != null)
			{
				urlConnection.disconnect();
			}
		}
		return m_comResult.mResponseCode;
	}

	/**
	 * Uploads a file described by fileImage over TLS and returns the filled comResult instead of
	 * calling the callback. Keys image_name, delete_file, token, userAgent and size are required;
	 * a missing one throws JSONException before any connection, reported as GENERALEXCEPTION with
	 * mResponseCode -1.
	 */
	public comResult sendFileViaHttps(String  uri, Context context,JSONObject fileImage) {
		Log.d(TAG,"sending data via https - start");
		m_comResult = new comResult();
		URL      url = null;
		HttpsURLConnection  urlConnection = null;
		OutputStream outputStream = null;
		BufferedReader reader = null;
		String str = "",contentType=null;
		try
		{
			String filename = fileImage.getString("image_name");
			// delete_file only selects the source here: true always reads the File under "file",
			// false prefers the Uri under "image_path" and falls back to "file"; the values are
			// stored as objects and cast, so a wrong type throws ClassCastException.
			boolean shouldDeleteFile = fileImage.getBoolean("delete_file");
			Uri fileUri = null;
			File photoFile = null;
			if(!shouldDeleteFile){
				if(fileImage.has("image_path")){
					fileUri = (Uri)fileImage.get("image_path");
				}else {
					photoFile = (File)fileImage.get("file");
				}
			}else{
				photoFile = (File)fileImage.get("file");
			}
			String token = fileImage.getString("token");
			String userAgent = fileImage.getString("userAgent");
			int size = fileImage.getInt("size");

			url = new URL(uri);
			urlConnection = (HttpsURLConnection) url.openConnection();
			urlConnection.setDoOutput(true);
			urlConnection.setDoInput(true);
			// size must equal the number of bytes streamed below, since the connection is in
			// fixed-length mode; a larger or smaller source makes the upload fail.
			urlConnection.setFixedLengthStreamingMode(size);
			// mime_type "image" with file_extension "png" gives image/png, "image" with any other
			// or no extension gives image/jpeg, and anything else, including no mime_type, gives
			// video/mp4.
			if(fileImage.has("mime_type")&&"image".equals(fileImage.getString("mime_type"))) {
				if(fileImage.has("file_extension")&&"png".equals(fileImage.getString("file_extension"))){
					contentType = "image/png";
				}else {
					contentType = "image/jpeg";
				}
			}else{
				contentType = "video/mp4";
			}
			urlConnection.setRequestProperty("Content-Type",contentType);
			urlConnection.setRequestProperty("authorization", "JWT " + token);
			urlConnection.setRequestProperty("content-disposition", "attachement; file="+filename);
			urlConnection.setRequestProperty("User-Agent",userAgent);
			urlConnection.setRequestProperty("content-length", size+"");
			urlConnection.setRequestMethod("POST");
				// Create the SSL Socket
			SSLContext sslCon = SSLContext.getInstance("TLS");
			sprtTrustManager trstMgr = new sprtTrustManager();
			sslCon.init(null, new TrustManager[]{trstMgr}, null);
			sprtHostNameVerifier hstVerfier = new sprtHostNameVerifier();
				// Set the HostNameverfier
			urlConnection.setHostnameVerifier(hstVerfier);
				// Get the socket factory from the context
			SSLSocketFactory sslSF = sslCon.getSocketFactory();
				// Set the socket factory
				urlConnection.setSSLSocketFactory(sslSF);
			outputStream = urlConnection.getOutputStream();
			// Streams the source in 1024-byte chunks, so the whole file is never held in memory; a
			// File is read through FileInputStream and a Uri through the ContentResolver.
			if(photoFile != null) {
                InputStream in = new FileInputStream(photoFile);
                byte[] buf = new byte[1024];
                int len;
                while ((len = in.read(buf)) != -1) {
                    outputStream.write(buf, 0, len);
                }
                in.close();
            }else {
                InputStream inputStream = context.getContentResolver().openInputStream(
                        fileUri);
                int nRead;
                byte[] data = new byte[1024];
                 while ((nRead = inputStream.read(data)) != -1) {
                    outputStream.write(data, 0, nRead);
                }
                inputStream.close();
            }
			outputStream.flush();
			outputStream.close();
			str = urlConnection.getResponseMessage();
			m_comResult.mResponseCode = urlConnection.getResponseCode();
			// Error statuses read the error body but leave m_errorCode NONE, so m_result true only
			// means a body was read and callers must check mResponseCode.
			if (m_comResult.mResponseCode >= 400) {
				reader = new BufferedReader(new InputStreamReader(urlConnection.getErrorStream()));
			} else{
				reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
			}


			String inputLine;
			str = "";
			while ((inputLine = reader.readLine()) != null)
				str = str + inputLine;
			reader.close();
			m_comResult.m_result = true;
			m_comResult.m_response = str;
		}
		catch (MalformedURLException exc)
		{
			m_comResult.m_errorCode = COMM_ERROR_CODE.ILLFORMED_URL;
			Log.e(TAG,"URL passed is not correct");
			exc.printStackTrace();
		}
		catch (IOException exc)
		{
			m_comResult.m_errorCode = COMM_ERROR_CODE.IOEXCEPTION;
			Log.e(TAG,"Io exception during open connection");
			exc.printStackTrace();
		} catch (NoSuchAlgorithmException e) {
			m_comResult.m_errorCode = COMM_ERROR_CODE.NOALGOEXCEPTION;
			Log.e(TAG,"no such algo exception while getting ssl context");
			e.printStackTrace();
		} catch (KeyManagementException e) {
			m_comResult.m_errorCode = COMM_ERROR_CODE.KEYMGMTEXCEPTION;
			Log.e(TAG,"key mgmt exception while ssl context intialization");
			e.printStackTrace();
		}
		catch (Exception e)
		{
			m_comResult.m_errorCode = COMM_ERROR_CODE.GENERALEXCEPTION;
			Log.e(TAG,"exception occurred : " + e.getMessage());
			e.printStackTrace();
		}
		finally
		{
			if(urlConnection != null)
			{
				urlConnection.disconnect();
			}
		}
		return m_comResult;
	}

	/**
	 * Moves completion onto the Handler's thread by posting onRequestComplete; with no handler
	 * nothing is posted.
	 */
	private void onAsyncRequestComplete()
	{
		if(m_handler != null)
			m_handler.post(new Runnable(){
				public void run()
				{
					onRequestComplete();
				}
			});
	}
	
	private void onRequestComplete()
	{
		if(m_callBack != null)
		{
			// Success needs both a fully read body and no error code; an HTTPS error body has
			// m_result true but SERVER_ERROR, so it goes to onError.
			if((m_comResult.m_result == true) && 
			      (m_comResult.m_errorCode == COMM_ERROR_CODE.NONE))	
				m_callBack.onMessage(m_comResult.m_response);
			else
			{
				String str = m_comResult.m_response;
				// Most failure paths leave m_response null, so a message is built from the status,
				// e.g. "Error occurred :-1" when no status was read.
				if(str == null)
					str = "Error occurred :"+ m_comResult.mResponseCode;
 				m_callBack.onError(m_comResult.mResponseCode,str);
			}
		}
		// Cleared only after the callback returns, so a new request started on this instance from
		// inside onMessage or onError is ignored.
		m_working = false;
	}

	/**
	 * Joins pairs as name=value separated by "&", encoding only the values with Uri.encode; e.g.
	 * (q, "a b") and (n, "1") give "q=a%20b&n=1", and an empty list gives an empty string.
	 */
	public static String buildRequestParams(List<NameValuePair> params) {
		StringBuilder result = new StringBuilder();
		boolean first = true;

		for (NameValuePair pair : params)
		{
			if (first)
				first = false;
			else
				result.append("&");

			result.append(pair.getName());
			result.append("=");
			result.append(Uri.encode(pair.getValue()));
    	}

		return result.toString();
	}

}
