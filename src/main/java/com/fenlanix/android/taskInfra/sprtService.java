/*
 * Bound service that owns one sprtCommunicationManager, watches connectivity broadcasts and runs
 * tasks on worker threads. The receiver turns connectivity changes into a single error per loss
 * and a single reconnect per return, sent to the listeners of the current manager. reInit swaps in
 * a fresh manager, so any reference obtained earlier from getCommunicationMgr points to an ended
 * one.
 */
package com.fenlanix.android.taskInfra;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import com.fenlanix.android.communication.sprtCommunicationManager;
import com.fenlanix.android.communication.sprtHttpClient;

import java.io.File;

import org.json.JSONObject;

/**
 * The service SprtMainActivity binds. It holds the websocket connection, tells its listeners when
 * the network goes and comes back, and runs tasks off the main thread.
 */
public class sprtService extends Service
{
	private final static String TAG = "sprtService";

	/**
	 * The error code the communication manager's listeners get when the network is lost.
	 */
	public static final int NO_INTERNET_CONNECTION = 2001;

	public class LocalBinder extends Binder
	{
		public sprtService getService()
		{
			return sprtService.this;
		}
	}

	private final IBinder m_binder = new LocalBinder();
	private final Handler m_handler = new Handler(Looper.getMainLooper());
	private sprtCommunicationManager m_communicationMgr = new sprtCommunicationManager();
	/**
	 * Edge flag that is true once a loss has been reported. It collapses repeated disconnected
	 * broadcasts into one error, and it lets a reconnect be broadcast only after a reported loss.
	 */
	private boolean m_networkLost = false;

	private final BroadcastReceiver m_networkReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo info = cm.getActiveNetworkInfo();
			boolean connected = info != null && info.isConnected();
			// For example, the broadcasts disconnected, disconnected, connected produce one
			// NO_INTERNET_CONNECTION error and then one reconnect. A connected broadcast with no
			// earlier loss produces nothing.
			if (!connected && !m_networkLost)
			{
				m_networkLost = true;
				// The error goes to whichever manager m_communicationMgr holds at that moment,
				// including one newly created by reInit.
				m_communicationMgr.broadcastError(NO_INTERNET_CONNECTION, "No internet connection");
			}
			else if (connected && m_networkLost)
			{
				m_networkLost = false;
				m_communicationMgr.broadcastNetworkReconnect();
			}
		}
	};

	@Override
	public void onCreate()
	{
		super.onCreate();
		registerReceiver(m_networkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
	}

	@Override
	public void onDestroy()
	{
		unregisterReceiver(m_networkReceiver);
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return m_binder;
	}

	public sprtCommunicationManager getCommunicationMgr()
	{
		return m_communicationMgr;
	}

	public void startCommunication(String url, sprtCommunicationManager.broadcastRule rule)
	{
		// Returns only once the handshake has opened, failed or timed out, so the caller can read
		// isConnected() right after this call.
		m_communicationMgr.startCommunication(url, rule);
	}

	/**
	 * Ends the old connection and starts afresh with a new communication manager.
	 */
	public void reInit()
	{
		// The old manager is ended before it is replaced. Its registered listeners are not copied,
		// so they must register again on the new manager.
		m_communicationMgr.endCommunication();
		m_communicationMgr = new sprtCommunicationManager();
	}

	/**
	 * Runs the named task on a new thread and hands its result to the callback on the main thread.
	 */
	public void runCommands(final String command, taskLaunchData.taskRunMode mode, final JSONObject input, final ItaskCallBack callBack)
	{
		new Thread(new Runnable()
		{
			public void run()
			{
				final taskData data = new taskData();
				// Only imageUpload does any work. Any other command leaves result at its default
				// of false, and the mode argument is never read.
				if ("imageUpload".equals(command))
					data.result = uploadImage(input);
				// The result is posted through the main-looper handler, so the callback runs on
				// the main thread while the upload ran on this worker thread.
				m_handler.post(new Runnable()
				{
					public void run()
					{
						if (callBack != null)
							callBack.getTaskResult(data);
					}
				});
			}
		}).start();
	}

	private boolean uploadImage(JSONObject input)
	{
		boolean result = false;
		try
		{
			sprtHttpClient.comResult reply = new sprtHttpClient().sendFileViaHttps(input.getString("url"), this, input);
			// Success needs both a true result flag and an HTTP status below 400. For example, 201
			// passes and 404 fails.
			result = reply.m_result && reply.mResponseCode < 400;
			// The file is deleted only when the upload call returned without throwing, and only if
			// input's file entry is a File.
			if (input.optBoolean("delete_file"))
				((File) input.get("file")).delete();
		}
		catch (Exception e)
		{
			Log.e(TAG, "exception occurred : " + e.getMessage());
		}
		return result;
	}
}
