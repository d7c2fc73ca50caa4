/*
 * Shows the game's settings screen from R.xml.settings and keeps each entry in step with the game
 * manager's SharedPreferences. onCreate looks up every preference, sets its summary from the
 * stored value and attaches a listener that writes the new value back with commit() and updates
 * the summary. The login entry instead reads the separate login preferences from Utility.getPrefs,
 * and refresh() retitles it at the end of onCreate, on every onResume and after a logout. The game
 * folder is picked in DirectoryPicker and saved in onActivityResult, and analytics hits are sent
 * on create, start and stop.
 */
package net.evrolio.rgss;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;

import com.facebook.login.LoginManager;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.text.MessageFormat;

import org.apache.commons.lang.StringUtils;

public class SettingsActivity extends PreferenceActivity {
	private Preference mPrefGameSpeed;
	private Preference mPrefGameFolder;

	private Preference mPrefAsyncRendering;
	private Preference mPrefDPadScale;
	private Preference mPrefDPadOpacity;
	private Preference mPrefDefaultCharset;
	
	private Preference mPrefKey1;
	private Preference mPrefKey2;
	private Preference mPrefKey3;
	private Preference mPrefKey4;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Get tracker.
        Tracker t = ((MainApplication) getApplication()).getDefaultTracker();
        // Set screen name.
        t.setScreenName(getClass().getName());

        // Send a screen view.
        t.send(new HitBuilders.AppViewBuilder().build());
        
		// The preference tree must be inflated before any findPreference call below, or those
		// lookups return null and the following setSummary calls throw.
		addPreferencesFromResource(R.xml.settings);
		// Declared final so the anonymous listeners below can capture it; every game setting on
		// this screen is read from and written to this object rather than the activity's default
		// preferences.
		final SharedPreferences pref = GameManager.get().getPreferences();			// Shared preferences of the game manager
		
		// Default charset
		mPrefDefaultCharset = findPreference("default_charset");
		// Shows the stored charset name, or an empty summary when none has been saved yet.
		mPrefDefaultCharset.setSummary(pref.getString(mPrefDefaultCharset.getKey(), ""));
		mPrefDefaultCharset.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// The listener stores the value itself, and returning true lets the framework
				// accept the change as well.
				pref.edit().putString("default_charset", newValue.toString()).commit();
				preference.setSummary(newValue.toString());				
				return true;
			}
		});
		
		// logout
		final Preference pref_logout = findPreference("logout");
		// One entry serves both login and logout: with no stored SNS_ID it opens LoginActivity,
		// otherwise it clears the five login keys and signs out of the Facebook SDK.
		pref_logout.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				SharedPreferences prefs = Utility.getPrefs(SettingsActivity.this);
				if (StringUtils.isEmpty(prefs.getString("SNS_ID", ""))) {
					startActivity(new Intent(SettingsActivity.this, LoginActivity.class));					
				} else {
					// apply() writes to disk in the background but updates the in-memory map at
					// once, so the refresh() call right after already sees the keys as removed.
					prefs.edit()
					.remove("SNS_ID")
					.remove("SNS_TYPE")
					.remove("SNS_NAME")
					.remove("ACCESS_TOKEN")
					.remove("PLAYER_ID")
					.apply();
					
					refresh();
					
			        LoginManager.getInstance().logOut();
				}
				return true;
			}
		});
		
		// send_feedback
        final Preference pref_send_feedback = findPreference("send_feedback");
        pref_send_feedback.setOnPreferenceClickListener(new OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference)
            {
                try {
                    // Any failure here, including a missing package entry, is only printed; the
                    // click is still reported as handled.
                    PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                    String version = pInfo.versionName;
                    
                    // For an app name "Game" and versionName "1.2" this yields "Game v1.2", which
                    // starts the mail body.
                    String aboutText = getString(R.string.app_name) + " v" + version;                    
                    sendEmail(new String[]{"feedback@mail.example"}, 
                            getString(R.string.send_feedback_with_title), 
                            aboutText + "\n" + getString(R.string.send_feedback_text));
                } catch (Exception e){
                    e.printStackTrace();
                }                
                return true;
            }
        });
		
		// DPad Opacity
		mPrefDPadOpacity = findPreference("dpad_opacity");
		// With nothing stored the fallback -1 is used, so the summary reads "-1" until a value is
		// saved.
		mPrefDPadOpacity.setDefaultValue(pref.getInt(mPrefDPadOpacity.getKey(), -1));
		mPrefDPadOpacity.setSummary("" + pref.getInt(mPrefDPadOpacity.getKey(), -1));
		mPrefDPadOpacity.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// The cast requires the widget to deliver an Integer; a String value would throw
				// ClassCastException here, unlike the game speed entry, which parses a String.
				pref.edit().putInt("dpad_opacity", (Integer)newValue).commit();
				preference.setSummary(newValue.toString());
				return true;
			}
		});
		
		// DPad Scale
		mPrefDPadScale = findPreference("dpad_scale");
		// An unset scale falls back to 1.0, giving the summary "1.0x".
		mPrefDPadScale.setSummary(pref.getFloat(mPrefDPadScale.getKey(), 1.0F) + "x");
		mPrefDPadScale.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// Parsing through toString() accepts either a Float or a String value; "1.5" is
				// stored as 1.5f and shown as "1.5x".
				pref.edit().putFloat("dpad_scale", Float.parseFloat(newValue.toString())).commit();
				preference.setSummary(newValue.toString() + "x");				
				return true;
			}
		});

		// Game Speed
		mPrefGameSpeed = findPreference("game_speed");
		mPrefGameSpeed.setSummary(pref.getInt(mPrefGameSpeed.getKey(), 0) + "ms delay");
		mPrefGameSpeed.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// newValue must be a String of digits: "250" is stored as 250 and shown as "250ms
				// delay", while non-numeric text throws NumberFormatException.
				pref.edit().putInt("game_speed", Integer.parseInt((String)newValue)).commit();
				preference.setSummary(newValue.toString() + "ms delay");				
				return true;
			}
		});

		// Async Rendering
		mPrefAsyncRendering = findPreference("async_rendering");
		// No summary is set for this entry; its on/off state comes from the preference widget, and
		// this line only supplies the stored flag as the default.
		mPrefAsyncRendering.setDefaultValue(GameManager.get().getPreferences().getBoolean(mPrefAsyncRendering.getKey(), false));
		mPrefAsyncRendering.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// Requires a Boolean newValue, as a checkbox-style preference delivers.
				pref.edit().putBoolean("async_rendering", (Boolean) newValue).commit();
				return true;
			}
		});
		
		// Game Folder
		mPrefGameFolder = findPreference("game_folder");
		// The summary comes from GameManager's current path, not from reading the "game_folder"
		// key directly.
		mPrefGameFolder.setSummary(GameManager.get().getGamePath());
		mPrefGameFolder.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				Intent pickDirIntent = new Intent(SettingsActivity.this, DirectoryPicker.class);
				pickDirIntent.putExtra("startDir", "/");
				// The request code must equal the one tested in onActivityResult, where the chosen
				// folder is actually saved; returning false reports the click as not handled to
				// the framework.
				startActivityForResult(pickDirIntent, 43522432);
				return false;
			}
		});
		// Accepts any change without storing anything, since the folder is persisted only from the
		// picker result.
		mPrefGameFolder.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				return true;
			}
		});
		
		// Keys
		this.mPrefKey1 = findPreference("key_1");
		// Each of the four key entries repeats one pattern with its own fallback code: the stored
		// int seeds the default and, through Constants.Keys.toString, the summary.
		mPrefKey1.setDefaultValue(pref.getInt(mPrefKey1.getKey(), 4));
		this.mPrefKey1.setSummary(Constants.Keys.toString(pref.getInt(mPrefKey1.getKey(), 4)));
		this.mPrefKey1.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// Parsing toString() accepts a String or an Integer value; non-numeric text throws
				// NumberFormatException before anything is stored.
				pref.edit().putInt("key_1", Integer.parseInt(newValue.toString())).commit();
				preference.setSummary(Constants.Keys.toString(Integer.parseInt(newValue.toString())));
				return true;
			}
		});
		
		this.mPrefKey2 = findPreference("key_2");
		mPrefKey2.setDefaultValue(pref.getInt(mPrefKey2.getKey(), 22));
		this.mPrefKey2.setSummary(Constants.Keys.toString(pref.getInt(mPrefKey2.getKey(), 22)));
		this.mPrefKey2.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				pref.edit().putInt("key_2", Integer.parseInt(newValue.toString())).commit();
				preference.setSummary(Constants.Keys.toString(Integer.parseInt(newValue.toString())));
				return true;
			}
		});
		
		this.mPrefKey3 = findPreference("key_3");
		mPrefKey3.setDefaultValue(pref.getInt(mPrefKey3.getKey(), 40));
		this.mPrefKey3.setSummary(Constants.Keys.toString(pref.getInt(mPrefKey3.getKey(), 40)));
		this.mPrefKey3.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				pref.edit().putInt("key_3", Integer.parseInt(newValue.toString())).commit();
				preference.setSummary(Constants.Keys.toString(Integer.parseInt(newValue.toString())));
				return true;
			}	
		});
		
		this.mPrefKey4 = findPreference("key_4");
		mPrefKey4.setDefaultValue(pref.getInt(mPrefKey4.getKey(), 41));
		this.mPrefKey4.setSummary(Constants.Keys.toString(pref.getInt(mPrefKey4.getKey(), 41)));
		this.mPrefKey4.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				pref.edit().putInt("key_4", Integer.parseInt(newValue.toString())).commit();
				preference.setSummary(Constants.Keys.toString(Integer.parseInt(newValue.toString())));
				return true;
			}	
		});
		
		// Sets the login entry's title once everything is wired up.
		refresh();
    }

    @Override
    protected void onResume() {
    	super.onResume();
    	// Running refresh() on resume makes the title reflect a login completed in LoginActivity
    	// when the user comes back.
    	refresh();
    }
    
	/**
	 * Chooses the login entry's title from the login preferences: an empty SNS_ID gives the login
	 * text, otherwise the logout text is formatted with the stored SNS_NAME as argument 0.
	 */
	private void refresh() {
		Preference pref_logout = findPreference("logout");
		SharedPreferences prefs = Utility.getPrefs(SettingsActivity.this);
		final String sns_id = prefs.getString("SNS_ID", "");
		final String sns_name = prefs.getString("SNS_NAME", "");
		if (StringUtils.isEmpty(sns_id)) {
			pref_logout.setTitle(getString(R.string.settings_login));
		} else {
			pref_logout.setTitle(MessageFormat.format(getString(R.string.settings_logout), sns_name));
		}
	}
	
	/**
	 * Only a successful result for the folder picker's request code is handled; other codes and
	 * cancelled picks leave the stored folder unchanged.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data)  {
		if (requestCode == 43522432) {
			if (resultCode == RESULT_OK) {
				// Expects the picker to return the path as a String extra named "chosenDir".
				String newDir = (String) data.getExtras().get("chosenDir");
				GameManager.get().getPreferences().edit().putString("game_folder", newDir).commit();
				mPrefGameFolder.setSummary(newDir);
			}
		}
	}
	
	/**
	 * Builds a plain-text ACTION_SEND intent with the recipients, subject and body, then shows a
	 * chooser so the user picks the mail app.
	 */
	public void sendEmail(String[] emailAddress, String emailSubject, String emailBody) {
        final Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_EMAIL, emailAddress);
        intent.putExtra(Intent.EXTRA_SUBJECT, emailSubject);
        intent.putExtra(Intent.EXTRA_TEXT, emailBody);

         // Posting to the UI thread lets this be called from any thread; on the UI thread the
         // Runnable runs immediately.
         runOnUiThread(new Runnable() {
            @Override
            public void run() {
                startActivity(Intent.createChooser(intent, 
                        getString(R.string.send_feedback)));
            }
        });
    }
	
	   @Override
	    protected void onStart() {
	        super.onStart();
	        // Paired with reportActivityStop in onStop so analytics sees when this screen is
	        // visible.
	        GoogleAnalytics.getInstance(this).reportActivityStart(this);

	    }

	    @Override
	    protected void onStop() {
	        super.onStop();
	        GoogleAnalytics.getInstance(this).reportActivityStop(this);
	    }
}
