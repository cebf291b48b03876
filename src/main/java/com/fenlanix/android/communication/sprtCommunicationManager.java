package com.fenlanix.android.communication;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

/**
 * The websocket connection to the support server. Open, each text message, close and failure
 * of a socket that opened reach every registered listener on the main thread. A failed handshake
 * reaches them as onError only on the first start after the manager was made or ended; on a
 * retry it reaches none, since the caller reads isConnected() after startCommunication. Events of
 * a socket that was ended or replaced are dropped, so endCommunication reports nothing.
 */
public class sprtCommunicationManager
{
	private final static String TAG = "sprtCommunicationManager";
	private final static int HANDSHAKE_WAIT_SECONDS = 5;

	public enum broadcastRule
	{
		BROADCASTTOALL
	}

	private final Map<String, IcommunicationCallBack> m_listeners = new LinkedHashMap<String, IcommunicationCallBack>();
	private final Handler m_handler = new Handler(Looper.getMainLooper());
	private volatile WebSocket m_webSocket = null;
	private volatile boolean m_connected = false;
	private boolean m_retry = false;

	/**
	 * Opens the socket and returns once the handshake has opened or failed, or after
	 * HANDSHAKE_WAIT_SECONDS, because the session manager reads isConnected() right after this
	 * call. The connection counts as connected only once it opened, until it closes, fails or is
	 * ended. Every start after the first, until endCommunication, is a retry whose failed
	 * handshake is reported to no listener.
	 */
	public void startCommunication(String url, broadcastRule rule)
	{
		try
		{
			SSLContext sslCon = SSLContext.getInstance("TLS");
			sprtTrustManager trstMgr = new sprtTrustManager();
			sslCon.init(null, new TrustManager[]{trstMgr}, null);
			OkHttpClient client = new OkHttpClient.Builder()
					.sslSocketFactory(sslCon.getSocketFactory(), trstMgr)
					.hostnameVerifier(new sprtHostNameVerifier())
					.build();
			SocketListener listener = new SocketListener(!m_retry);
			m_retry = true;
			m_webSocket = client.newWebSocket(new Request.Builder().url(url).build(), listener);
			listener.m_handshake.await(HANDSHAKE_WAIT_SECONDS, TimeUnit.SECONDS);
			m_connected = listener.m_opened;
		}
		catch (Exception e)
		{
			Log.e(TAG, "exception occurred : " + e.getMessage());
			m_connected = false;
			broadcastError(-1, e.getMessage());
		}
	}

	public void registerListnerToGetUpdate(String id, IcommunicationCallBack callBack)
	{
		m_listeners.put(id, callBack);
	}

	public void unRegisterListenerToGetUpdate(String id)
	{
		m_listeners.remove(id);
	}

	public boolean isConnected()
	{
		return m_connected;
	}

	public void sendMessage(String msg)
	{
		WebSocket webSocket = m_webSocket;
		if (webSocket != null)
			webSocket.send(msg);
	}

	public void endCommunication()
	{
		WebSocket webSocket = m_webSocket;
		m_webSocket = null;
		m_connected = false;
		m_retry = false;
		if (webSocket != null)
			webSocket.close(1000, null);
	}

	/**
	 * Tells every listener of an error that did not come from the socket (a lost network).
	 */
	public void broadcastError(final int code, final String msg)
	{
		for (IcommunicationCallBack callBack : new ArrayList<IcommunicationCallBack>(m_listeners.values()))
			callBack.onError(code, msg);
	}

	public void broadcastNetworkReconnect()
	{
		for (IcommunicationCallBack callBack : new ArrayList<IcommunicationCallBack>(m_listeners.values()))
			callBack.onNetworkReconnect();
	}

	private class SocketListener extends WebSocketListener
	{
		private final CountDownLatch m_handshake = new CountDownLatch(1);
		private volatile boolean m_opened = false;
		private final boolean m_reportRefusal;

		SocketListener(boolean reportRefusal)
		{
			m_reportRefusal = reportRefusal;
		}

		private void post(final WebSocket webSocket, final boolean ends, final Runnable event)
		{
			m_handler.post(new Runnable()
			{
				public void run()
				{
					if (webSocket != m_webSocket)
						return;
					if (ends)
					{
						m_webSocket = null;
						m_connected = false;
					}
					event.run();
				}
			});
		}

		@Override
		public void onOpen(WebSocket webSocket, Response response)
		{
			m_opened = true;
			post(webSocket, false, new Runnable()
			{
				public void run()
				{
					m_connected = true;
					for (IcommunicationCallBack callBack : new ArrayList<IcommunicationCallBack>(m_listeners.values()))
						callBack.onOpen();
				}
			});
			m_handshake.countDown();
		}

		@Override
		public void onMessage(WebSocket webSocket, final String text)
		{
			post(webSocket, false, new Runnable()
			{
				public void run()
				{
					for (IcommunicationCallBack callBack : new ArrayList<IcommunicationCallBack>(m_listeners.values()))
						callBack.onMessage(text);
				}
			});
		}

		@Override
		public void onClosing(WebSocket webSocket, final int code, final String reason)
		{
			webSocket.close(code, null);
			post(webSocket, true, new Runnable()
			{
				public void run()
				{
					for (IcommunicationCallBack callBack : new ArrayList<IcommunicationCallBack>(m_listeners.values()))
						callBack.onClose(code, reason);
				}
			});
		}

		@Override
		public void onFailure(WebSocket webSocket, final Throwable t, Response response)
		{
			final int code = (response != null) ? response.code() : -1;
			post(webSocket, true, new Runnable()
			{
				public void run()
				{
					if (m_opened || m_reportRefusal)
						broadcastError(code, String.valueOf(t.getMessage()));
				}
			});
			m_handshake.countDown();
		}
	}
}
