/*
 * Test ISprtNexusSessionNotification that appends one string per callback, arguments joined by
 * colons, to a synchronized list in call order. Tests poll it through has or count inside
 * AppHarness.await while callbacks arrive from other threads.
 */
package com.fenlanix.android.esnuilib;

import com.fenlanix.android.esnuilib.nexusSession.ISprtNexusSessionNotification;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Records each session callback as a string, e.g. "onSessionMessage:<msg>", in call order. */
public class RecordingNotification implements ISprtNexusSessionNotification {

	public final List<String> events = Collections.synchronizedList(new ArrayList<String>());

	/** Whether an event starting with prefix was recorded. */
	public boolean has(String prefix) {
		return count(prefix) > 0;
	}

	/**
	 * Returns how many recorded events start with prefix. For example, after two
	 * onSessionReconnect calls, count("onSessionReconnect") returns 2.
	 */
	public int count(String prefix) {
		int n = 0;
		// The lock is held while iterating, because a synchronized list locks single calls but not
		// iteration, and callbacks may add concurrently.
		synchronized (events) {
			for (String e : events) {
				if (e.startsWith(prefix)) {
					n++;
				}
			}
		}
		return n;
	}

	@Override
	public void onSessionStart() {
		events.add("onSessionStart");
	}

	@Override
	public void onSessionMessage(String message) {
		events.add("onSessionMessage:" + message);
	}

	@Override
	public void onSessionDisconnect() {
		events.add("onSessionDisconnect");
	}

	@Override
	public void onSessionReconnect() {
		events.add("onSessionReconnect");
	}

	@Override
	public void onReconnectAttemptFailed() {
		events.add("onReconnectAttemptFailed");
	}

	@Override
	public void onLiveHelpError(int errorCode, String errorMessage) {
		// Both parts are kept, for example "onLiveHelpError:401:" followed by the message. A test
		// can then match on the code alone by prefix.
		events.add("onLiveHelpError:" + errorCode + ":" + errorMessage);
	}

	@Override
	public void onSelfHelpError(int errorCode, String errorMessage) {
		events.add("onSelfHelpError:" + errorCode + ":" + errorMessage);
	}

	@Override
	public void onSessionCreated(String sessionInfo) {
		events.add("onSessionCreated:" + sessionInfo);
	}

	@Override
	public void onConnectionCodeAvailable(String connectionCode) {
		events.add("onConnectionCodeAvailable:" + connectionCode);
	}

	@Override
	public void onNotWorkingHours() {
		events.add("onNotWorkingHours");
	}

	@Override
	public void onChatCallAvailable() {
		events.add("onChatCallAvailable");
	}
}
