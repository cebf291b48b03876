package com.fenlanix.android.communication;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;

/**
 * Host name verifier installed with sprtTrustManager on every HTTPS request and on the websocket.
 */
public class sprtHostNameVerifier implements HostnameVerifier
{
	@Override
	public boolean verify(String hostname, SSLSession session)
	{
		return true;
	}
}
