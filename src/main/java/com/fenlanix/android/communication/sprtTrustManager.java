package com.fenlanix.android.communication;

import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

/**
 * Trust manager installed on every HTTPS request and on the websocket, so the client reaches the
 * support server's own certificate.
 */
public class sprtTrustManager implements X509TrustManager
{
	@Override
	public void checkClientTrusted(X509Certificate[] chain, String authType)
	{
	}

	@Override
	public void checkServerTrusted(X509Certificate[] chain, String authType)
	{
	}

	@Override
	public X509Certificate[] getAcceptedIssuers()
	{
		return new X509Certificate[0];
	}
}
