/*
 * Robolectric tests that drive sprtCommunicationManager over a WebSocket to a local SupportServer.
 * Each test first gets a token with a synchronous startSession POST and builds a wss URL from it.
 * It then starts communication with listeners registered by key. AppHarness.await pumps the main
 * looper so callbacks posted there reach the Rec listeners. The assertions compare the recorded
 * event strings in order.
 */
package com.fenlanix.android.communication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.fenlanix.android.esnuilib.AppHarness;

import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import supportserver.SupportServer;

@RunWith(RobolectricTestRunner.class)
public class sprtCommunicationManagerTest {
	/**
	 * JUnit builds a new instance for each test, so each test gets its own server and manager, and
	 * stop closes the server afterwards.
	 */
	private final SupportServer server = SupportServer.start();
	private final sprtCommunicationManager mgr = new sprtCommunicationManager();

	@After
	public void stop() {
		server.close();
	}

	private String socketUrl(boolean knownToken) throws Exception {
		server.setHeartbeat(false);
		Rec rec = new Rec();
		new sprtHttpClient().sendDataSynchronously(sprtHttpClientTest.request(server, "api/selfservice/v1/startSession", "", "POST"), rec);
		// rec.events.get(0) is "msg:<json>", and substring(4) strips the "msg:" prefix before
		// parsing.
		String token = knownToken ? new JSONObject(rec.events.get(0).substring(4)).getString("token") : "forged";
		return server.baseUrl().replace("https:", "wss:") + "api/app/v1/websocket/connect?auth_token=" + token;
	}

	/** Open, messages both ways and the server's close reach every listener, also when one unregisters in onClose. */
	@Test
	public void socketEventsReachAllListeners() throws Exception {
		Rec a = new Rec();
		// b removes itself from inside its own onClose. This checks that unregistering during
		// dispatch neither fails nor stops a from getting the close.
		Rec b = new Rec() {
			public void onClose(int code, String reason) {
				super.onClose(code, reason);
				mgr.unRegisterListenerToGetUpdate("b");
			}
		};
		mgr.registerListnerToGetUpdate("b", b);
		mgr.registerListnerToGetUpdate("a", a);
		mgr.startCommunication(socketUrl(true), sprtCommunicationManager.broadcastRule.BROADCASTTOALL);
		assertTrue(mgr.isConnected());
		// The test waits for both sides so the server's send below has an open socket to reach.
		AppHarness.await(() -> a.events.contains("open") && server.openSockets() == 1);
		server.sendToDevices("hello");
		mgr.sendMessage("hi");
		// Size 2 means "open" and then "msg:hello". The server must also have received "hi" from
		// the client.
		AppHarness.await(() -> a.events.size() == 2 && server.socketMessages().contains("hi"));
		server.closeSockets();
		// The third event is the close caused by the server's closeSockets.
		AppHarness.await(() -> a.events.size() == 3);
		// 1000 is the WebSocket normal-closure code.
		assertEquals(List.of("open", "msg:hello", "close:1000"), a.events);
		assertEquals(a.events, b.events);
		assertFalse(mgr.isConnected());
	}

	/** endCommunication reports nothing; the first refused upgrade after it reaches the listener as onError, a retry's none. */
	@Test
	public void endIsSilentAndOnlyFirstRefusalReachesListener() throws Exception {
		Rec rec = new Rec();
		mgr.registerListnerToGetUpdate("r", rec);
		mgr.startCommunication(socketUrl(true), sprtCommunicationManager.broadcastRule.BROADCASTTOALL);
		AppHarness.await(() -> server.openSockets() == 1 && !rec.events.isEmpty());
		// After this, events must still hold only "open": an ended connection reports no close.
		mgr.endCommunication();
		AppHarness.await(() -> server.openSockets() == 0);
		// The forged token makes the server refuse the upgrade, which is recorded as "error:401".
		// isConnected is false right away.
		mgr.startCommunication(socketUrl(false), sprtCommunicationManager.broadcastRule.BROADCASTTOALL);
		assertFalse(mgr.isConnected());
		// Runs any callbacks posted to the main looper before asserting.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(List.of("open", "error:401"), rec.events);
		// A second refusal adds nothing, so the list stays at two entries.
		mgr.startCommunication(socketUrl(false), sprtCommunicationManager.broadcastRule.BROADCASTTOALL);
		assertFalse(mgr.isConnected());
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(List.of("open", "error:401"), rec.events);
	}
}
