/*
 * Drives the SprtNexusSessionManager singleton against a local SupportServer and records its
 * callbacks in a RecordingNotification, whose events list is read in order. setUp points ESPrefs
 * at the server, so every request the manager makes lands there. An assisted session needs a
 * connection code, which code() gets by first creating a self-help session. Timing tests move only
 * the main looper clock with idle, so each pair of idle calls brackets when a callback first
 * appears.
 */
package com.fenlanix.android.esnuilib.nexusSession;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.fenlanix.android.esnuilib.AppHarness;
import com.fenlanix.android.esnuilib.ESPrefs;
import com.fenlanix.android.esnuilib.R;
import com.fenlanix.android.esnuilib.RecordingNotification;
import com.fenlanix.android.esnuilib.activities.SprtMainActivity;

import java.net.URLDecoder;
import java.time.Duration;
import java.util.Arrays;

import mockwebserver3.MockResponse;
import mockwebserver3.MockWebServer;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import supportserver.SupportServer;

/** Assisted and self-help sessions, session messages and connection recovery. */
@RunWith(RobolectricTestRunner.class)
public class SprtNexusSessionManagerTest {

	private SupportServer server;
	private SprtMainActivity a;
	private SprtNexusSessionManager m;
	private final RecordingNotification n = AppHarness.notification();

	@Before
	public void setUp() throws Exception {
		server = SupportServer.start();
		server.setHeartbeat(false);
		a = AppHarness.launch(SprtMainActivity.HelpMode.ASSISTED_HELP_MODE);
		ESPrefs.saveConnectHostURL(server.baseUrl());
		m = SprtNexusSessionManager.getInstance();
	}

	@After
	public void tearDown() {
		server.close();
	}

	/** A self-help session and its connection code, as the app gets one. */
	private String code() {
		// Order matters: a session must exist before generateConnectionCode, and the code is read
		// from ESPrefs only after onChatCallAvailable, the last of the three callbacks this
		// sequence gives.
		m.startSelfHelp(a, n);
		AppHarness.await(() -> n.has("onSessionCreated:"));
		m.generateConnectionCode(a, n);
		AppHarness.await(() -> n.has("onChatCallAvailable"));
		return ESPrefs.getConnectionCode();
	}

	private void assisted(boolean queue) {
		m.startAssistedSession(a, n, code(), queue);
		// Waits for one open socket as well, so tests can close or message the socket without
		// racing its opening.
		AppHarness.await(() -> n.has("onSessionStart") && server.openSockets() == 1);
	}

	private static void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	@Test
	public void queuedAssistedSessionRegistersOpensSocketAndQueues() throws Exception {
		assisted(true);
		AppHarness.await(() -> server.socketMessages().size() == 2);
		// The leading .* skips the self-help requests made by code(); the rest fixes the order:
		// connect by numeric code, device capability, device info, then the websocket connect with
		// a query string.
		assertTrue(String.join(" ", server.requests()).matches(".* GET /api/app/v1/connect/\\d+ POST /api/app/v1/sessiondevice/"
				+ "\\S+/devicecapability PUT \\S+/deviceinfo GET /api/app/v1/websocket/connect\\?\\S+"));
		assertTrue(server.lastBody("devicecapability").contains("camera"));
		assertTrue(server.socketMessages().get(0).contains("SUBSCRIBE"));
		assertTrue(server.socketMessages().get(1).contains("SESSION_QUEUE"));
		assertTrue(server.socketMessages().get(1).contains("session_device_id"));
		String socketRequest = server.requests().get(server.requests().size() - 1);
		// The socket request must be the tail of the webSocketUrl saved from the payload, so the
		// manager connects where the payload said.
		String url = new JSONObject(ESPrefs.getWebsocketPayload()).getString("webSocketUrl");
		assertTrue(url, url.endsWith(socketRequest.substring("GET ".length())));
	}

	@Test
	public void assistedSessionErrors() {
		// The server answers this code with 404, and that status is passed on as the error code.
		m.startAssistedSession(a, n, "000000", false);
		AppHarness.await(() -> n.has("onLiveHelpError:404:"));
		AppHarness.setNetwork(false);
		m.startAssistedSession(a, n, "000000", false);
		// Checked without await: with the network off, error 5000 with the no_internet text is
		// already recorded when startAssistedSession returns.
		assertTrue(n.has("onLiveHelpError:5000:" + a.getString(R.string.no_internet)));
	}

	@Test
	public void replyWithoutTokenOrCode200IsAnError() throws Exception {
		MockWebServer mock = new MockWebServer();
		// The first reply has a session id but no token, the second a code other than 200; each is
		// reported as 221133, and the event count of 2 shows nothing else was called back.
		mock.enqueue(new MockResponse.Builder().body("{\"session_id\":\"s\"}").build());
		mock.enqueue(new MockResponse.Builder().body("{\"code\":\"500\"}").build());
		mock.start();
		try {
			ESPrefs.saveConnectHostURL(mock.url("/").toString());
			m.startAssistedSession(a, n, "123456", false);
			AppHarness.await(() -> n.has("onLiveHelpError:221133:"));
			// Gives startChat a session_device_id; its request takes the second queued reply.
			ESPrefs.saveSessionInfo("{\"session_device_id\":\"d\"}");
			m.startChat(a, n);
			AppHarness.await(() -> n.count("onLiveHelpError:221133:") == 2);
			assertEquals(2, n.events.size());
		} finally {
			mock.close();
		}
	}

	@Test
	public void chatFromStoredSessionThenResume() throws Exception {
		// A fresh install: the first session's token reaches the websocket.
		m.startSelfHelp(a, n);
		AppHarness.await(() -> n.has("onSessionCreated:"));
		m.startChat(a, n);
		AppHarness.await(() -> n.has("onSessionStart"));
		String token = new JSONObject(ESPrefs.getSessionInfo()).getString("token");
		// The trailing & makes the token match a whole query value, not the start of a longer one.
		assertTrue(String.join(" ", server.requests()).contains("auth_token=" + token + "&"));
		String dev = new JSONObject(ESPrefs.getSessionInfo()).getString("session_device_id");
		assertTrue(server.requests().contains("PUT /api/app/v1/sessiondevice/" + dev + "/deviceinfo"));
		m.endCommunication();
		AppHarness.await(() -> server.openSockets() == 0);
		// Copies the finished session's info into the first-contact payload, where the resume
		// below must find it.
		ESPrefs.saveFirstContactPayload(ESPrefs.getSessionInfo());
		RecordingNotification resumed = AppHarness.notification();
		m.resumeConnectedSession(a, resumed, false);
		AppHarness.await(() -> resumed.has("onSessionStart") && server.openSockets() == 1);
	}

	@Test
	public void selfHelpSessionCodeHoursWrapLogAndTab() throws Exception {
		// The & and = would split the form body if left unencoded; three fields below show they
		// were escaped, and decoding field 0 gives the name back.
		ESPrefs.saveFirstName("Ada & Lin=1");
		String code = code();
		assertEquals(Arrays.asList("onSessionCreated:" + ESPrefs.getSessionInfo(), "onConnectionCodeAvailable:" + code,
				"onChatCallAvailable"), n.events);
		String[] fields = server.lastBody("startSession").split("&");
		assertEquals(3, fields.length);
		assertEquals("Ada & Lin=1", new JSONObject(URLDecoder.decode(fields[0].substring("context=".length()), "UTF-8")).getString("first_name"));
		assertEquals(SupportServer.COMPANY, ESPrefs.getCompanyName());
		m.checkChatCallAvailability();
		AppHarness.await(() -> n.count("onChatCallAvailable") == 2);
		String sid = new JSONObject(ESPrefs.getSessionInfo()).getString("session_id");
		m.wrapSession(a, true, n);
		m.sendSelfHelpLogEvent("launched", ESPrefs.getSessionInfo());
		m.callTabToConnactURL(a, server.baseUrl() + "tab");
		AppHarness.await(() -> server.requests().size() == 6);
		assertEquals("sessionId=" + sid + "&resolution=Resolved", server.lastBody("wrapSession"));
		JSONObject log = new JSONObject(server.lastBody("logSelfServiceEvent"));
		assertEquals("launched", log.getString("event"));
		assertFalse(log.has("token"));
		assertTrue(server.requests().contains("GET /tab"));
	}

	@Test
	public void closedDeskIsNotWorkingHours() {
		server.setDeskOpen(false);
		m.startSelfHelp(a, n);
		AppHarness.await(() -> n.has("onSessionCreated:"));
		m.generateConnectionCode(a, n);
		AppHarness.await(() -> n.has("onNotWorkingHours"));
		// Index 1 shows the connection code still arrives, right after onSessionCreated, while the
		// desk is closed.
		assertTrue(n.events.get(1).startsWith("onConnectionCodeAvailable:"));
		m.checkChatCallAvailability();
		AppHarness.await(() -> n.count("onNotWorkingHours") == 2);
		assertFalse(n.has("onChatCallAvailable"));
	}

	@Test
	public void sessionMessagesBothWays() throws Exception {
		assisted(false);
		server.sendToDevices("hello");
		AppHarness.await(() -> n.has("onSessionMessage:hello"));
		m.joinChatRoom();
		m.sendEULAUserConsent("eula", true, "7");
		m.sendLiveFeedUserConsent(true);
		m.sendFileUploadResponse(new JSONObject().put("success", true));
		m.sendLiveFeedStopMsg("stopped", "ok", true);
		m.sendLogServerMsg("log line");
		m.sendActivityLogForLiveFeed("started");
		// Waits for seven socket messages in all, then searches their joined text for one marker
		// per kind of message.
		AppHarness.await(() -> server.socketMessages().size() == 7);
		String sent = String.join("\n", server.socketMessages());
		for (String s : new String[] {"SUBSCRIBE", "GENERIC_CONSENT_RESPONSE", "\"state\":\"ON\"", "UPLOAD_FILE",
				"\"deviceInactive\":true", "log line", "\"activity\":32"}) {
			assertTrue(s, sent.contains(s));
		}
		m.onSessionClosedByAgent();
		server.sendToDevices("late");
		// The sleep lets the socket thread receive the message and idle(0) runs anything it
		// posted, so a delivery would show in the assertion.
		Thread.sleep(500);
		idle(0);
		assertFalse(n.has("onSessionMessage:late"));
	}

	@Test
	public void closedSocketRetriesAfter5sAndReconnects() {
		assisted(false);
		server.closeSockets();
		AppHarness.await(() -> n.has("onSessionDisconnect"));
		// Retried after 5 s, reported reconnected 2 s later.
		idle(6800);
		assertFalse(n.has("onSessionReconnect"));
		idle(400);
		assertTrue(n.has("onSessionReconnect"));
		AppHarness.await(() -> server.openSockets() == 1);
	}

	@Test
	public void lostNetworkDisconnectsAfter10sGraceAndGivesUpAfter24Tries() {
		assisted(false);
		AppHarness.setNetwork(false);
		// The disconnect is held for a 10 s grace: absent at 9.8 s, present at 10.2 s.
		idle(9800);
		assertFalse(n.has("onSessionDisconnect"));
		idle(400);
		assertTrue(n.has("onSessionDisconnect"));
		// The give-up report falls between 119 s and 120 s after the disconnect, the span of 24
		// tries 5 s apart; the extra 30 s checks it comes only once.
		idle(119000);
		assertFalse(n.has("onReconnectAttemptFailed"));
		idle(1000);
		idle(30000);
		assertEquals(1, n.count("onReconnectAttemptFailed"));
		assertEquals(1, n.count("onSessionDisconnect"));
	}

	/** Refused tries are counted once each, 5 s apart, never reported as reconnects. */
	@Test
	public void stoppedServerGivesUpAfter24RefusedTries() {
		assisted(false);
		server.close();
		AppHarness.await(() -> n.has("onSessionDisconnect"));
		// Same 120 s window as with the network off, though here each try is refused; the further
		// 60 s would show a second report or a reconnect.
		idle(119000);
		assertFalse(n.has("onReconnectAttemptFailed"));
		idle(1000);
		idle(60000);
		assertEquals(1, n.count("onReconnectAttemptFailed"));
		assertEquals(1, n.count("onSessionDisconnect"));
		assertFalse(n.has("onSessionReconnect"));
	}

	@Test
	public void networkBackWithinGraceCancelsDisconnect() {
		assisted(false);
		AppHarness.setNetwork(false);
		idle(9000);
		AppHarness.setNetwork(true);
		idle(60000);
		assertFalse(n.has("onSessionDisconnect"));
	}

	@Test
	public void heartbeatRearms45sTimeout() {
		assisted(false);
		server.sendToDevices("kong");
		AppHarness.await(() -> n.has("onSessionMessage:kong"));
		// The second kong comes 30 s after the first; without a rearm, the 45 s timeout from the
		// first would fire 15 s into the 44 s wait, while from the second it fires between 44 s
		// and 45.5 s.
		idle(30000);
		server.sendToDevices("kong");
		AppHarness.await(() -> n.count("onSessionMessage:kong") == 2);
		idle(44000);
		assertFalse(n.has("onSessionDisconnect"));
		idle(1500);
		assertTrue(n.has("onSessionDisconnect"));
	}

	@Test
	public void nothingAfterUserClosedSession() {
		assisted(false);
		// Messages still arrive after the user disconnects, as the kong wait shows; only the
		// disconnect, reconnect and give-up reports stop.
		m.setUserDisconnected(true);
		server.sendToDevices("kong");
		AppHarness.await(() -> n.has("onSessionMessage:kong"));
		server.closeSockets();
		AppHarness.await(() -> !a.getConnectedService().getCommunicationMgr().isConnected());
		AppHarness.setNetwork(false);
		// 180 s covers the 10 s grace plus 120 s of tries, so any of the three reports would have
		// appeared by now.
		idle(180000);
		assertFalse(n.has("onSessionDisconnect") || n.has("onSessionReconnect") || n.has("onReconnectAttemptFailed"));
	}
}
