/*
 * Test callback that turns each communication event into a short string, so a test can compare the
 * whole call sequence with one assertEquals.
 */
package com.fenlanix.android.communication;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Records each callback: "open", "msg:<text>", "error:<code>", "close:<code>", "reconnect". */
public class Rec implements IcommunicationCallBack {
	/**
	 * A copy-on-write list lets the test thread read and iterate while callbacks on other threads
	 * append.
	 */
	public final List<String> events = new CopyOnWriteArrayList<>();

	public void onOpen() { events.add("open"); }

	public void onMessage(String msg) { events.add("msg:" + msg); }

	public void onError(int code, String error) { events.add("error:" + code); }

	public void onClose(int code, String reason) { events.add("close:" + code); }

	public void onNetworkReconnect() { events.add("reconnect"); }
}
