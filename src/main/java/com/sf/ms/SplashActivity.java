/*
 * Shows a splash layout briefly, then routes the user. On first run it seeds default preferences.
 * With no connection profiles it opens profile creation; otherwise it reopens the last profile
 * when the saved state allows it, or else shows the profile list.
 */
package com.sf.ms;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;

import androidx.appcompat.app.AppCompatActivity;

public class SplashActivity extends AppCompatActivity {
	// Set the duration of the splash screen
	private final int SPLASH_DISPLAY_LENGTH = 100;

	/**
	 * Called when the activity is first created.
	 */
	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_splash);
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				/* testigo ejecucion */
				SharedPreferences prefs = getSharedPreferences("Preferencias", MODE_PRIVATE);
				String testigo = prefs.getString("testigo", null);
				// A missing testigo marks the first run. lastOpenState is seeded true with an
				// empty profile name, so a first run that already has profiles still goes to the
				// profile list.
				if (testigo == null) {
					SharedPreferences.Editor prefsEditor = getSharedPreferences("Preferencias", MODE_PRIVATE).edit();
					prefsEditor.putString("testigo", "hola");
					prefsEditor.putBoolean("speechApp", true);
					prefsEditor.putBoolean("lastOpenState", true);
					prefsEditor.putString("lastProfileName", "");
					prefsEditor.apply();
				}
				int numProfiles = ConnectionProfileList.getInstance(SplashActivity.this).getProfiles().size();
				if (numProfiles == 0) {
					Intent mainIntent = new Intent(SplashActivity.this, ProfileABMActivity.class);
					startActivity(mainIntent);
				} else {
					boolean state = prefs.getBoolean("lastOpenState", false);
					String profileName = prefs.getString("lastProfileName", "");
					// Both a true last-open state and a non-empty profile name are needed to go
					// straight to that profile.
					if (state && !profileName.equals("")) {
						Utils.gotoMain(SplashActivity.this, profileName, false, "INDEF");
					} else {
						Utils.gotoProfileList(SplashActivity.this);
					}
				}
				// Finished after routing so back navigation does not return to the splash.
				SplashActivity.this.finish();
			}
		}, SPLASH_DISPLAY_LENGTH);
	}
}
