package com.fenlanix.android.communication;

/**
 * Results of an HTTP request and events of the websocket connection.
 */
public interface IcommunicationCallBack
{
	void onOpen();

	void onMessage(String msg);

	void onError(int errorCode, String error);

	void onClose(int code, String reason);

	void onNetworkReconnect();
}
