/*
 * Callback set for session events: start, incoming messages, disconnect, reconnect, a failed
 * reconnect attempt, live-help and self-help errors, session creation, connection code,
 * out-of-hours, and chat-call availability.
 */
package com.fenlanix.android.esnuilib.nexusSession;

/**
 * Handed in by the caller of SprtNexusSessionManager; receives the session events.
 */
public interface ISprtNexusSessionNotification {

	void onSessionStart();

	void onSessionMessage(String message);

	void onSessionDisconnect();

	void onSessionReconnect();

	void onReconnectAttemptFailed();

	void onLiveHelpError(int errorCode, String errorMessage);

	void onSelfHelpError(int errorCode, String errorMessage);

	void onSessionCreated(String sessionInfo);

	void onConnectionCodeAvailable(String connectionCode);

	void onNotWorkingHours();

	void onChatCallAvailable();
}
