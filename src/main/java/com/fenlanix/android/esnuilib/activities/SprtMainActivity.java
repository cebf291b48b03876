/*
 * Starts the program. On creation it loads the default shared preferences into ESPrefs, reads the
 * help mode from the launching intent into a static field, calls
 * SprtNexusSessionManager.getInstance(), and binds sprtService. Other code reads the mode through
 * the static getHelpMode and reaches the bound service through getConnectedService.
 */
package com.fenlanix.android.esnuilib.activities;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;

import com.fenlanix.android.esnuilib.ESPrefs;
import com.fenlanix.android.esnuilib.nexusSession.SprtNexusSessionManager;
import com.fenlanix.android.taskInfra.sprtService;

/**
 * The program's start: initialises the preferences, creates the session manager on the main thread
 * and binds the task service.
 */
public class SprtMainActivity extends AppCompatActivity {

	/**
	 * Intent extra holding the name of a HelpMode; self-help when absent.
	 */
	public static final String EXTRA_HELP_MODE = "help_mode";

	public enum HelpMode {
		ASSISTED_HELP_MODE,
		SELF_HELP_MODE
	}

	private static HelpMode sHelpMode = HelpMode.SELF_HELP_MODE;
	private sprtService mSprtService = null;

	private ServiceConnection mServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// The cast works because sprtService.onBind returns its LocalBinder.
			mSprtService = ((sprtService.LocalBinder) binder).getService();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			mSprtService = null;
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// ESPrefs is initialised before the session manager is first called, so the preferences
		// are already set when the manager is reached.
		ESPrefs.init(PreferenceManager.getDefaultSharedPreferences(this));
		String mode = getIntent().getStringExtra(EXTRA_HELP_MODE);
		// A missing extra means self-help. A name that matches no HelpMode constant makes valueOf
		// throw IllegalArgumentException. Because sHelpMode is static, getHelpMode returns the
		// mode of the most recently created activity.
		sHelpMode = (mode == null) ? HelpMode.SELF_HELP_MODE : HelpMode.valueOf(mode);
		SprtNexusSessionManager.getInstance();
		// Binding is asynchronous, so getConnectedService returns null until onServiceConnected
		// runs. It also returns null again after the service disconnects.
		bindService(new Intent(this, sprtService.class), mServiceConnection, Context.BIND_AUTO_CREATE);
	}

	@Override
	protected void onDestroy() {
		unbindService(mServiceConnection);
		super.onDestroy();
	}

	public sprtService getConnectedService() {
		return mSprtService;
	}

	public static HelpMode getHelpMode() {
		return sHelpMode;
	}
}
