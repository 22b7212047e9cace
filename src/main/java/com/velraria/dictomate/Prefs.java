/*
 * Builds the settings screen in code and exposes static getters that other screens use to read the
 * same settings. createPreferenceHierarchy adds audio and recording entries, a Google Drive
 * section and a storage section to one root PreferenceScreen, in the order they appear. Seek-bar
 * entries take their attributes from matching tags in the settings XML through getXmlAttributes.
 * Each checkbox is seeded from its static getter, and that value is then written back under the
 * same key in the default shared preferences. The Google Drive section instead reads a separate
 * "UserPrefs" store and shows either folder and disable entries or a single activation entry.
 */
package com.velraria.dictomate;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.util.AttributeSet;
import android.util.Xml;
import android.widget.BaseAdapter;

import com.velraria.dictomate.prefs.BackupLocationSelectionPreference;
import com.velraria.dictomate.prefs.BackupPreference;
import com.velraria.dictomate.prefs.BluetoothRemotePreference;
import com.velraria.dictomate.prefs.ChannelPreference;
import com.velraria.dictomate.prefs.CodecPreference;
import com.velraria.dictomate.prefs.GainSeekBarPreference;
import com.velraria.dictomate.prefs.GoogleDriveDisablePreference;
import com.velraria.dictomate.prefs.GoogleDrivePreference;
import com.velraria.dictomate.prefs.MicSelectionPreference;
import com.velraria.dictomate.prefs.RecordingLocationSelectionPreference;
import com.velraria.dictomate.prefs.RestorePreference;
import com.velraria.dictomate.prefs.SampleRatePreference;
import com.velraria.dictomate.prefs.SeekBarPreference;
import com.velraria.dictomate.util.GoogleDriveUtil;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class Prefs extends PreferenceActivity {

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The base onCreate runs first; the whole hierarchy is then built and handed over in one
		// call, so every entry is attached before the screen is shown.
		super.onCreate(savedInstanceState);
		setPreferenceScreen(createPreferenceHierarchy());
	}
	
	/**
	 * The tree is built fresh on each call and nothing is cached, so any stored value read here
	 * reflects the moment the activity is created.
	 */
	@SuppressWarnings("deprecation")
	private PreferenceScreen createPreferenceHierarchy() {
		// Root
		final PreferenceScreen root = getPreferenceManager().createPreferenceScreen(this);

		// Inline preferences
		PreferenceCategory inlinePrefCat = new PreferenceCategory(this);

		// Entries below are added to root, not to this category, so the category acts only as a
		// header row followed by sibling entries.
		inlinePrefCat.setTitle(R.string.audio_settings);
		root.addPreference(inlinePrefCat);
		
		SampleRatePreference sampleRatePreference = new SampleRatePreference(this, null);
		sampleRatePreference.setTitle(R.string.sample_rate_title);
		sampleRatePreference.setSummary(R.string.sample_rate_summary);
		// This key is the one getSampleRate reads, which falls back to "22050" when nothing is
		// stored.
		sampleRatePreference.setKey("sampleRate");

		root.addPreference(sampleRatePreference);
		
		CodecPreference codecPreference = new CodecPreference(this, null);
		codecPreference.setTitle("Recording Codec");
		codecPreference.setSummary("Select the codec to use when recording, vorbis \\ mp3 \\ Flac");
		// getCodec reads this key and returns "MP3" when it is unset.
		codecPreference.setKey("codec");
		
		root.addPreference(codecPreference);

		MicSelectionPreference micSelectionPreference = new MicSelectionPreference(this, null);
		micSelectionPreference.setTitle(R.string.mic_selection_title);
		micSelectionPreference.setSummary(R.string.mic_selection_summary);
		micSelectionPreference.setKey("micSelection");
		root.addPreference(micSelectionPreference);

		// Key, title and limits for this entry come from the XML attributes rather than setters;
		// if the tag is not found, getXmlAttributes returns null and the preference is built with
		// null attributes like the entries above.
		AttributeSet gainAttributes = getXmlAttributes(R.xml.settings, "GainPreference");
		GainSeekBarPreference gainPreference = new GainSeekBarPreference(this, gainAttributes);
		root.addPreference(gainPreference);

		BluetoothRemotePreference bluetoothPreference = new BluetoothRemotePreference(this, null);
		bluetoothPreference.setTitle(R.string.bt_selection_title);
		bluetoothPreference.setSummary(R.string.bt_selection_summary);
		// getBtDeviceSelection reads this key and returns its placeholder text while no device has
		// been stored.
		bluetoothPreference.setKey("btDeviceSelection");
		root.addPreference(bluetoothPreference);

		ChannelPreference channelPreference = new ChannelPreference(this, null);
		channelPreference.setTitle(R.string.channel_selection_title);
		channelPreference.setSummary(R.string.channel_selection_summary);
		// getChannelSelection reads this key back as an int, with 2 when unset.
		channelPreference.setKey("channelSelection");
		root.addPreference(channelPreference);

		// The four SeekBarPreference entries share one class and differ only in the attribute
		// block found by tag name; a tag renamed in the settings XML but not here leaves that
		// entry with null attributes.
		AttributeSet bookmarkRewindAttributes = getXmlAttributes(R.xml.settings, "BookmarkRewindSeekBarPreference");
		SeekBarPreference bookmarkRewindPreference = new SeekBarPreference(this, bookmarkRewindAttributes);
		root.addPreference(bookmarkRewindPreference);

		AttributeSet autoBackspaceAttributes = getXmlAttributes(R.xml.settings, "AutoBackspaceRewindPreference");
		SeekBarPreference autoBackspacePreference = new SeekBarPreference(this, autoBackspaceAttributes);
		root.addPreference(autoBackspacePreference);

		AttributeSet seekSkipAttributes = getXmlAttributes(R.xml.settings, "SeekSkipPreference");
		SeekBarPreference seekSkipPreference = new SeekBarPreference(this, seekSkipAttributes);
		root.addPreference(seekSkipPreference);

		AttributeSet autoPauseAttributes = getXmlAttributes(R.xml.settings, "AutoPauseSeekBarPreference");
		SeekBarPreference autoPausePreference = new SeekBarPreference(this, autoPauseAttributes);
		root.addPreference(autoPausePreference);

		CheckBoxPreference instantRecord = new CheckBoxPreference(this, null);
		// The checked state is set before setKey, so it comes from the static getter and its
		// default, not from the preference's own persistence.
		instantRecord.setChecked(Prefs.getInstantRecordSelection(this));
		instantRecord.setTitle(R.string.instant_record);
		instantRecord.setSummary(R.string.instant_record_summary);
		instantRecord.setKey("instantRecord");
		// Returning true accepts every change, so the framework stores the new checked state under
		// the key.
		instantRecord.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				return true;
			}
		});

		// save state of pref
		SharedPreferences userPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		// One editor is reused for all checkbox writes below; each commit writes synchronously and
		// saves everything put so far.
		SharedPreferences.Editor userPrefsEditor = userPrefs.edit();
		// Writing back the shown value turns a getter default (false here when unset) into an
		// explicit stored entry before the screen appears.
		userPrefsEditor.putBoolean("instantRecord", instantRecord.isChecked());
		// Commit the edits!
		userPrefsEditor.commit();


		root.addPreference(instantRecord);

		CheckBoxPreference screenlock = new CheckBoxPreference(this, null);
		// getScreenLockSelection defaults to false, so an unset value is shown unchecked and then
		// stored as false.
		screenlock.setChecked(Prefs.getScreenLockSelection(this));
		screenlock.setTitle(R.string.screen_lock_title);
		screenlock.setSummary(R.string.screen_lock_summary);
		screenlock.setKey("screenLock");
		screenlock.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				return true;
			}
		});
		// save state of pref
		userPrefsEditor.putBoolean("screenLock", screenlock.isChecked());
		// Commit the edits!
		userPrefsEditor.commit();
		root.addPreference(screenlock);

		CheckBoxPreference autoBookmark = new CheckBoxPreference(this, null);
		// autoBookmark defaults to false when unset.
		autoBookmark.setChecked(Prefs.getAutoBookmark(this));
		autoBookmark.setTitle(R.string.auto_bookmark_title);
		autoBookmark.setSummary(R.string.auto_bookmark_summary);
		autoBookmark.setKey("autoBookmark");
		autoBookmark.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				return true;
			}
		});
		// save state of pref
		userPrefsEditor.putBoolean("autoBookmark", autoBookmark.isChecked());
		// Commit the edits!
		userPrefsEditor.commit();
		root.addPreference(autoBookmark);

		CheckBoxPreference waveGenPref = new CheckBoxPreference(this, null);
		// Unlike most checkboxes here, waveGenPref defaults to true, so on first open it shows
		// checked and true is written back below.
		waveGenPref.setChecked(Prefs.getWaveGenPref(this));
		waveGenPref.setTitle(R.string.wave_genPref_title);
		waveGenPref.setSummary(R.string.wave_genPref_summary);
		waveGenPref.setKey("waveGenPref");
		waveGenPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				return true;
			}
		});
		// save state of pref
		userPrefsEditor.putBoolean("waveGenPref", waveGenPref.isChecked());
		// Commit the edits!
		userPrefsEditor.commit();
		root.addPreference(waveGenPref);

		CheckBoxPreference largeBookmarkPref = new CheckBoxPreference(this, null);
		// largeBookmarkPref defaults to false; it is a different key from the
		// "bookmarkButtonLarge" read by getEnlargeBookmarksButton.
		largeBookmarkPref.setChecked(Prefs.getLargeBookmarkPref(this));
		largeBookmarkPref.setTitle(R.string.large_bookmarkPref_title);
		largeBookmarkPref.setSummary(R.string.large_bookmarkPref_summary);
		largeBookmarkPref.setKey("largeBookmarkPref");
		largeBookmarkPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				return true;
			}
		});
		// save state of pref
		userPrefsEditor.putBoolean("largeBookmarkPref", largeBookmarkPref.isChecked());
		// Commit the edits!
		userPrefsEditor.commit();
		root.addPreference(largeBookmarkPref);

		CheckBoxPreference autoWildcardSearch = new CheckBoxPreference(this, null);
		// autoWildcardSearch also defaults to true, so a fresh store ends up with true after this
		// screen opens.
		autoWildcardSearch.setChecked(Prefs.getAutoWildcardSearch(this));
		autoWildcardSearch.setTitle(R.string.auto_wildcard_search_title);
		autoWildcardSearch.setSummary(R.string.auto_wildcard_search_summary);
		autoWildcardSearch.setKey("autoWildcardSearch");
		autoWildcardSearch.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				return true;
			}
		});
		// save state of pref
		userPrefsEditor.putBoolean("autoWildcardSearch", autoWildcardSearch.isChecked());
		// Commit the edits!
		userPrefsEditor.commit();
		root.addPreference(autoWildcardSearch);
		// The noise suppressor entry exists only from API level JELLY_BEAN upward; below that it
		// is never added or written, and getNoiseSuppressor returns false whatever is stored.
		int apiLevel = android.os.Build.VERSION.SDK_INT;	
		if(apiLevel>=Build.VERSION_CODES.JELLY_BEAN){
		CheckBoxPreference noiseSuppressor = new CheckBoxPreference(this, null);
		noiseSuppressor.setChecked(Prefs.getNoiseSuppressor(this));
		noiseSuppressor.setTitle(R.string.noise_suppressor_title);
		noiseSuppressor.setSummary(R.string.noise_suppressor_summary);
		noiseSuppressor.setKey("noiseSuppressor");
		noiseSuppressor.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				return true;
			}
		});
		// save state of pref
		userPrefsEditor.putBoolean("noiseSuppressor", noiseSuppressor.isChecked());
		// Commit the edits!
		userPrefsEditor.commit();
		root.addPreference(noiseSuppressor);
		}
		
		// Google Drive settings
		PreferenceCategory GDPrefCat = new PreferenceCategory(this);
		GDPrefCat.setTitle("Google Drive Settings");
		root.addPreference(GDPrefCat);
		
		// Google Drive state lives in the private "UserPrefs" store, not in the default shared
		// preferences that the static getters read.
		SharedPreferences sp = getApplicationContext().getSharedPreferences("UserPrefs", Context.MODE_PRIVATE);
		// The flag is kept as a string; the empty default means it was never set.
		String gdEnabled = sp.getString(GoogleDriveUtil.USE_GOOGLE_DRIVE, "");
		Boolean useGD = false;
		
		if (gdEnabled != "") {
			// parseBoolean gives true only for "true" in any letter case, so "TRUE" enables Drive
			// and "yes" does not.
			useGD = Boolean.parseBoolean(gdEnabled);
		}
		
		// useGD picks one of two exclusive blocks: folder and disable entries when true, the
		// activation entry when false.
		if (useGD) {
			GoogleDrivePreference gDrivePref = new GoogleDrivePreference(this, null);
			gDrivePref.setTitle(R.string.google_drive_storage_folder);
			
			String gdFid = sp.getString(GoogleDriveUtil.GOOGLE_DRIVE_RESOURCE_ID, "");
			String summary = "";
			
			// With a stored folder id the summary names it and the entry is enabled; with none,
			// the entry is disabled and the summary says files go to the top folder.
			if (!gdFid.equals("")) {
				summary = "Storing in Google Drive folder: " + gdFid + " ";
				gDrivePref.setEnabled(true);
			} else {
				gDrivePref.setEnabled(false);
				summary = "Currently storing in Google Drive top folder. ";				
			}
			
			gDrivePref.setSummary(summary);
			root.addPreference(gDrivePref);
			
			GoogleDriveDisablePreference gdDisablePref = new GoogleDriveDisablePreference(this, null);
			gdDisablePref.setTitle(R.string.google_drive_disable_summary);
			gdDisablePref.setSummary(R.string.google_drive_disable);
			// A click asks the root list adapter to redraw; the cast is needed because
			// getRootAdapter returns a ListAdapter, and returning false lets the framework go on
			// with its normal click handling.
			gdDisablePref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {    
                @Override
                public boolean onPreferenceClick(Preference preference) {
                	((BaseAdapter)root.getRootAdapter()).notifyDataSetChanged();
                	return false;
                }
            });
			root.addPreference(gdDisablePref);
		}
		
		if (!useGD) {
		Preference gdActivation = new Preference(this);
		gdActivation.setTitle("Activate Google Drive");
		gdActivation.setSummary("Click to activate Google Drive storage");
		gdActivation.setEnabled(true);
		
		gdActivation.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener(){
			   
            @Override
            public boolean onPreferenceClick(Preference preference) {
                 // Starting the activation activity and then finishing this one means a later
                 // visit rebuilds the screen and rereads the Drive flag from UserPrefs.
                 final Intent intent = new Intent(Prefs.this, UseGoogleDriveActivity.class);
                 startActivity(intent);
                 finish();
                return false;
            }
        });
		
		root.addPreference(gdActivation);
		}
		
		// Storage preferences
		PreferenceCategory storagePrefCat = new PreferenceCategory(this);
		storagePrefCat.setTitle(R.string.storage_settings);
		root.addPreference(storagePrefCat);

		RecordingLocationSelectionPreference recordingLocationSelectionPreference = new RecordingLocationSelectionPreference(this, null);
		recordingLocationSelectionPreference.setTitle(R.string.file_storage_title);
		// The summary shows the stored recording path, or the default built from the external
		// storage root and the media_path string.
		recordingLocationSelectionPreference.setSummary(Prefs.getSaveToPreference(this));
		recordingLocationSelectionPreference.setKey("saveToPreference");
		recordingLocationSelectionPreference.setEnabled(true);
		root.addPreference(recordingLocationSelectionPreference);


		BackupLocationSelectionPreference backupLocationSelectionPreference = new BackupLocationSelectionPreference(this, null);
		backupLocationSelectionPreference.setTitle(R.string.backup_database_title);
		// Same pattern as above, with the backup_path string as the default suffix.
		backupLocationSelectionPreference.setSummary(Prefs.getBackupPreference(this));
		backupLocationSelectionPreference.setKey("backupPreference");
		backupLocationSelectionPreference.setEnabled(true);
		root.addPreference(backupLocationSelectionPreference);

		BackupPreference backupPreference = new BackupPreference(this, null);
		backupPreference.setTitle(R.string.backup_database);
		backupPreference.setEnabled(true);
		root.addPreference(backupPreference);

		RestorePreference restorePreference = new RestorePreference(this, null);
		restorePreference.setTitle(R.string.restore_database);
		restorePreference.setEnabled(true);
		root.addPreference(restorePreference);

		return root;
	}

	// Returns the attributes of the first element named tagName in the given XML resource
	private AttributeSet getXmlAttributes(int resourceId, String tagName) {
		// The parser walks the compiled XML resource event by event from its start.
		XmlPullParser parser = getResources().getXml(resourceId);
		int type = 0;
		do {
			try {
				// Parse and read errors are only printed; the method does not throw, and the loop
				// goes on with the last event type.
				type = parser.next();
			} catch (XmlPullParserException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			// Only the first start tag with this exact name matches, e.g. "SeekSkipPreference";
			// the returned set reads attributes from the parser positioned at that tag.
			if (type == XmlPullParser.START_TAG && parser.getName().equals(tagName)) {
				return Xml.asAttributeSet(parser);
			}
		} while (type != XmlPullParser.END_DOCUMENT);

		// Reached when the document ends with no matching tag.
		return null;
	}

	// The static methods that provide shared prefs to other activities
	public static String getSampleRate(Context context) {
		SharedPreferences userPrefs = PreferenceManager.getDefaultSharedPreferences(context);
		// Stored as a string, so callers get text such as "22050" and must parse it themselves.
		return userPrefs.getString("sampleRate", "22050");
	}
	
	public static String getCodec(Context context) {
		SharedPreferences userPrefs = PreferenceManager.getDefaultSharedPreferences(context);
		return userPrefs.getString("codec", "MP3");
	}
	
	public static String getMicSelection(Context context) {
		SharedPreferences userPrefs = PreferenceManager.getDefaultSharedPreferences(context);
		return userPrefs.getString("micSelection", "Mic");
	}

	public static int getGain(Context context) {
		SharedPreferences userPrefs = PreferenceManager.getDefaultSharedPreferences(context);
		// Gain is stored as an int, 10 when unset.
		return userPrefs.getInt("gain", 10);
	}

	public static int getAutoPauseThreshold(Context context) {
		SharedPreferences userPrefs = PreferenceManager.getDefaultSharedPreferences(context);
		// The auto-pause threshold defaults to 50 when unset.
		return userPrefs.getInt("autoPause", 50);
	}

	public static String getBtDeviceSelection(Context context) {
		SharedPreferences userPrefs = PreferenceManager.getDefaultSharedPreferences(context);
		return userPrefs.getString("btDeviceSelection", "Select Bluetooth Device");
	}

	public static int getBookmarkRewind(Context context) {
		SharedPreferences userPrefs = PreferenceManager.getDefaultSharedPreferences(context);
		// bookmarkRewind and autoBackspace both default to 2, seekSkip to 10.
		return userPrefs.getInt("bookmarkRewind", 2);
	}
	
	public static int getAutoBackspace(Context context) {
		SharedPreferences userPrefs = PreferenceManager.getDefaultSharedPreferences(context);
		return userPrefs.getInt("autoBackspace", 2);
	}

	public static int getSeekSkip(Context context) {
		SharedPreferences userPrefs = PreferenceManager.getDefaultSharedPreferences(context);
		return userPrefs.getInt("seekSkip", 10);
	}

	public static int getChannelSelection(Context context) {
		SharedPreferences userPrefs = PreferenceManager.getDefaultSharedPreferences(context);
		return userPrefs.getInt("channelSelection", 2);
	}

	public static boolean getInstantRecordSelection(Context context) {
		SharedPreferences userPrefs = PreferenceManager.getDefaultSharedPreferences(context);
		return userPrefs.getBoolean("instantRecord", false);
	}

	public static boolean getScreenLockSelection(Context context) {
		SharedPreferences userPrefs = PreferenceManager.getDefaultSharedPreferences(context);
		return userPrefs.getBoolean("screenLock", false);
	}

	public static boolean getAutoBookmark(Context context) {
		SharedPreferences userPrefs = PreferenceManager.getDefaultSharedPreferences(context);
		return userPrefs.getBoolean("autoBookmark", false);
	}

	public static boolean getWaveGenPref(Context context) {
		SharedPreferences userPrefs = PreferenceManager.getDefaultSharedPreferences(context);
		return userPrefs.getBoolean("waveGenPref", true);
	}

	public static boolean getLargeBookmarkPref(Context context) {
		SharedPreferences userPrefs = PreferenceManager.getDefaultSharedPreferences(context);
		return userPrefs.getBoolean("largeBookmarkPref", false);
	}
	
	public static boolean getNoiseSuppressor(Context context) {
		boolean pref = false;	
		int apiLevel = android.os.Build.VERSION.SDK_INT;	
		// Below JELLY_BEAN the store is not read at all and false is returned, matching the
		// screen, which adds no entry there.
		if(apiLevel>=Build.VERSION_CODES.JELLY_BEAN){
			SharedPreferences userPrefs = PreferenceManager.getDefaultSharedPreferences(context);
			pref = userPrefs.getBoolean("noiseSuppressor", false);
		}	
		return pref;
	}

	public static boolean getEnlargeBookmarksButton(Context context) {
		SharedPreferences userPrefs = PreferenceManager.getDefaultSharedPreferences(context);
		// No entry built on this screen uses "bookmarkButtonLarge", so its value comes only from
		// elsewhere or from the true default.
		return userPrefs.getBoolean("bookmarkButtonLarge", true);
	}

	public static boolean getAutoWildcardSearch(Context context) {
		SharedPreferences userPrefs = PreferenceManager.getDefaultSharedPreferences(context);
		return userPrefs.getBoolean("autoWildcardSearch", true);
	}

	public static String getSaveToPreference(Context context) {
		SharedPreferences userPrefs = PreferenceManager.getDefaultSharedPreferences(context);
		// The default path is computed on every call and is not written to the store.
		return userPrefs.getString("saveToPreference", Environment.getExternalStorageDirectory().getAbsolutePath() + context.getResources().getString(R.string.media_path));
	}

	public static String getBackupPreference(Context context) {
		SharedPreferences userPrefs = PreferenceManager.getDefaultSharedPreferences(context);
		return userPrefs.getString("backupPreference", Environment.getExternalStorageDirectory().getAbsolutePath() + context.getResources().getString(R.string.backup_path));
	}

	public static String getLicenseAgreement(Context context) {
		SharedPreferences userPrefs = PreferenceManager.getDefaultSharedPreferences(context);
		// These three getters return string flags with fixed text defaults; callers compare the
		// text themselves.
		return userPrefs.getString("licenseAgree", "1.08:NO");
	}
	
	public static String getReviewed(Context context) {
		SharedPreferences userPrefs = PreferenceManager.getDefaultSharedPreferences(context);
		return userPrefs.getString("reviewed", "NO");
	}
	
	public static String getLiked(Context context) {
		SharedPreferences userPrefs = PreferenceManager.getDefaultSharedPreferences(context);
		return userPrefs.getString("liked", "NO");
	}
	
	/**
	 * Writes a single string under any key and commits it synchronously, so a getter reading that
	 * key sees the new value at once.
	 */
	public static void setStringPref(String key, String value, Context context) {
		SharedPreferences userPrefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor userPrefsEditor = userPrefs.edit();
		// save state of pref
		userPrefsEditor.putString(key,  value);
		// Commit the edits!
		userPrefsEditor.commit();
	}
	
}
