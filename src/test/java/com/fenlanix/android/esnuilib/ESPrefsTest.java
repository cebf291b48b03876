/*
 * Robolectric tests of ESPrefs, each after AppHarness.launch so prefs start reinitialized. They
 * cover endpoint URLs built from the stored or default host, the connect path chosen by a bool
 * resource, and the host staying fixed while IP-based URLs are on. They also cover stored session
 * values, both their defaults and what reads back after saves.
 */
package com.fenlanix.android.esnuilib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;

import com.fenlanix.android.esnuilib.activities.SprtMainActivity;
import com.fenlanix.android.esnuilib.nexusSession.SprtNexusSessionManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import supportserver.SupportServer;

/** Endpoint URLs from the stored host, and the session state store. */
@RunWith(RobolectricTestRunner.class)
public class ESPrefsTest {

	@Test
	public void endpointBuiltFromStoredHostReachesServer() throws Exception {
		SupportServer server = SupportServer.start();
		try {
			SprtMainActivity a = AppHarness.launch(SprtMainActivity.HelpMode.SELF_HELP_MODE);
			String base = server.baseUrl();
			// The trailing slash is dropped, showing that a host stored without one still yields
			// "/api/selfservice/v1/startSession" at the server.
			ESPrefs.saveConnectHostURL(base.substring(0, base.length() - 1));
			RecordingNotification n = AppHarness.notification();
			// The session is created through the real manager, and the test waits for
			// onSessionCreated before checking the server's request log.
			SprtNexusSessionManager.getInstance().startSelfHelp(a, n);
			AppHarness.await(() -> n.has("onSessionCreated:"));
			assertTrue(server.requests().contains("POST /api/selfservice/v1/startSession"));
		} finally {
			server.close();
		}
	}

	@Test
	public void hostRulesDefaultsWssAndSelfServiceQuery() throws Exception {
		SprtMainActivity a = AppHarness.launch(SprtMainActivity.HelpMode.SELF_HELP_MODE);
		// Default host used when none is stored.
		String def = "https://global.connect-host.example/";
		assertEquals(def + "api/app/v1/connect", ESPrefs.getConnectUrl(a));
		// The Nexus Connect app overrides the bool resource and gets globalconnect.
		Context nexusConnectApp = new ContextWrapper(a) {
			@Override
			public Resources getResources() {
				Resources r = super.getResources();
				return new Resources(r.getAssets(), r.getDisplayMetrics(), r.getConfiguration()) {
					@Override
					public boolean getBoolean(int id) {
						return id == R.bool.is_nexus_connect_app || super.getBoolean(id);
					}
				};
			}
		};
		assertEquals(def + "api/app/v1/globalconnect", ESPrefs.getConnectUrl(nexusConnectApp));
		// An empty stored host falls back to the default.
		ESPrefs.saveConnectHostURL("");
		assertEquals(def + "api/selfservice/v1/startSession", ESPrefs.getCreateSessionURL(a));
		ESPrefs.saveConnectHostURL("https://h.example");
		ESPrefs.saveJWTSessionToken("S");
		ESPrefs.saveJWTToken("J");
		assertEquals("wss://h.example/api/app/v1/websocket/connect?sessiondeviceid=D&auth_token=S&join_chat_room=false",
				ESPrefs.getWebsocketUrl(a, "D"));
		// This URL carries the JWT token J rather than the session token S. With "" and null as
		// inputs, it ends in an empty display_order.
		assertEquals("https://h.example/api/selfservice/v2.1/startSelfHelp?session_context_id=C&session_id=I"
				+ "&session_device_id=D&auth_token=J&auto_launch_gp=1&display_order=",
				ESPrefs.getSelfServiceURL(a, "I", "C", "D", "", null, 1));
		// With IP-based URLs on, saving a new host leaves getConnectHost at h.example. Only
		// setConnectHostDefault changes it, back to the default.
		ESPrefs.setIPBasedURL(true);
		ESPrefs.saveConnectHostURL("https://other.example/");
		assertEquals("https://h.example", ESPrefs.getConnectHost(a));
		ESPrefs.setConnectHostDefault(a);
		assertEquals(def, ESPrefs.getConnectHost(a));
	}

	@Test
	public void sessionStateStore() throws Exception {
		AppHarness.launch(SprtMainActivity.HelpMode.SELF_HELP_MODE);
		// These are the defaults after a fresh launch, before any save.
		assertEquals(ESPrefs.CO_BROWSE_DISCONNECTED, ESPrefs.getCoBrowseStatus());
		assertEquals(ESPrefs.LIVE_FEED_NOT_STARTED, ESPrefs.getLiveFeedStatus());
		assertEquals(null, ESPrefs.getSessionInfo());
		ESPrefs.saveConnectionCodeTTL(600);
		ESPrefs.saveLiveFeedStatus(ESPrefs.LIVE_FEED_CONNECTED);
		ESPrefs.saveOnlySeeSupport(true);
		assertEquals(600, ESPrefs.getConnectionCodeTTL());
		assertEquals(ESPrefs.LIVE_FEED_CONNECTED, ESPrefs.getLiveFeedStatus());
		assertTrue(ESPrefs.isOnlySeeSupport());
		String id = ESPrefs.getInstallationID();
		// The installation id is upper-case and the same on repeated reads.
		assertEquals(id.toUpperCase(), id);
		assertEquals(id, ESPrefs.getInstallationID());
		assertFalse(ESPrefs.IsSamsungActivationDone());
		ESPrefs.ActivateSamsungMode();
		assertTrue(ESPrefs.IsSamsungActivationDone());
		ESPrefs.RevokeSamsungActivation();
		assertFalse(ESPrefs.IsSamsungActivationDone());
		// With no JWT token saved in this test, the getter returns an empty string, not null.
		assertEquals("", ESPrefs.getJWTToken());
	}
}
