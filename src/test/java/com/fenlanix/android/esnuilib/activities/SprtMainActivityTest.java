/*
 * Robolectric tests that launch SprtMainActivity through AppHarness and check what a launch leaves
 * behind: a bound service, ESPrefs values in the default shared preferences, one shared
 * SprtNexusSessionManager and the static help mode. Because the help mode is static, the second
 * test launches in assisted mode first, to show that a later launch with no mode resets it.
 */
package com.fenlanix.android.esnuilib.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import android.preference.PreferenceManager;

import com.fenlanix.android.esnuilib.AppHarness;
import com.fenlanix.android.esnuilib.ESPrefs;
import com.fenlanix.android.esnuilib.nexusSession.SprtNexusSessionManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The start. Run alone, it is the README's start command and prints what it set up. */
@RunWith(RobolectricTestRunner.class)
public class SprtMainActivityTest {

	@Test
	public void launchInitialisesPrefsSessionManagerAndBindsService() throws Exception {
		SprtMainActivity activity = AppHarness.launch(SprtMainActivity.HelpMode.ASSISTED_HELP_MODE);
		// Saved after launch and read back under the key first_name, so the assertion ties ESPrefs
		// to the app's default shared preferences.
		ESPrefs.saveFirstName("Ada");

		assertNotNull(activity.getConnectedService());
		assertEquals("Ada", PreferenceManager.getDefaultSharedPreferences(activity).getString("first_name", null));
		assertSame(SprtNexusSessionManager.getInstance(), SprtNexusSessionManager.getInstance());
		assertEquals(SprtMainActivity.HelpMode.ASSISTED_HELP_MODE, SprtMainActivity.getHelpMode());
		System.out.println("SprtMainActivity started: service bound = " + activity.getConnectedService()
				+ ", ESPrefs connect host = " + ESPrefs.getConnectHost(activity)
				+ ", installation id = " + ESPrefs.getInstallationID()
				+ ", help mode = " + SprtMainActivity.getHelpMode());
	}

	@Test
	public void launchWithoutModeIsSelfHelp() throws Exception {
		AppHarness.launch(SprtMainActivity.HelpMode.ASSISTED_HELP_MODE);
		// Built without the mode AppHarness.launch passes, so the assertion fails if the static
		// mode from the launch above survived.
		Robolectric.buildActivity(SprtMainActivity.class).setup();
		assertEquals(SprtMainActivity.HelpMode.SELF_HELP_MODE, SprtMainActivity.getHelpMode());
	}
}
