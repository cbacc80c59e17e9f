/*
 * Shows seven integer reader parameters as editable text preferences, seeded from a clone of the
 * reader's current params, and pushes them through LlrpManager when the screen pauses and a value
 * differs. onCreate reads the address and LocationKind from the host activity, inflates the XML,
 * fills the fields and prunes groups by kind. savePreferences compares parsed fields with the
 * clone kept in settings. Summaries follow stored values through a listener held from onResume to
 * onStop, and openViewFor launches a detail view for the same address.
 */
package app;

import app.device.config.AppLog;
import app.device.config.DeviceRegistry;
import app.device.config.InstanceHolder;
import app.device.config.SioDevice;

import app.weldalia.LocationKind;
import app.weldalia.ReaderParams;

import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;

import com.garrobex.serialdevicemanager.ListPreferenceShowValueInSummary;
import com.garrobex.serialdevicemanager.LlrpLocationActivity;
import com.garrobex.serialdevicemanager.OctaneLlrpSettingsActivity;
import com.garrobex.serialdevicemanager.ThresholdLlrpRSSI;
import com.garrobex.serialdevicemanager.llrp.PreferenceExtButtonLlrp;

/**
 * The host activity must be an OctaneLlrpSettingsActivity: onCreate and openAddressView cast
 * getActivity() to it and read address, locationKind and llrpType.
 */
public class LlrpOctaneSettingsFragment extends PreferenceFragment
	implements SharedPreferences.OnSharedPreferenceChangeListener {
	
	AppLog appFactory;
	/**
	 * Null when DeviceRegistry has no device for readerAddress; settings then starts from a new
	 * ReaderParams.
	 */
	SioDevice reader;
	/**
	 * Baseline that savePreferences compares against and logSettings prints; it is assigned only
	 * in onCreate, so every later pause still compares with the values loaded at creation.
	 */
	ReaderParams settings;
	/**
	 * Empty until onCreate copies the host activity's address.
	 */
	String readerAddress = "";
	/**
	 * Assigned only in the non-Direction branch of onCreate, so it stays null for Direction.
	 */
	CheckBoxPreference toastCheckBox;
	/**
	 * The seven edit fields map onto ReaderParams by position, not name: height to timeout,
	 * facility X to mode, facility Y to searchMode, orientation to filterMode, compute window to
	 * antennaFlag, tag age to stateFlag, update reports to reportFlag; keep onCreate,
	 * savePreferences and logSettings in step when changing one.
	 */
	EditTextPreference heightPref;
	EditTextPreference facilityXPref;
	EditTextPreference facilityYPref;
	EditTextPreference orientationPref;
	EditTextPreference computeWindowPref;
	EditTextPreference tagAgePref;
	EditTextPreference updateReportsPref;
	/**
	 * Default only; onCreate overwrites it with the host activity's locationKind before any branch
	 * reads it.
	 */
	LocationKind postFormat = LocationKind.Direction;
	ListPreferenceShowValueInSummary listSummaryPref;
	/**
	 * Looked up only in the Direction branch, and may still be null if the XML has no
	 * pref_llrp_location.
	 */
	PreferenceExtButtonLlrp llrpLocationPref;

	/**
	 * Returns the parsed decimal value, or the fallback when Integer.parseInt throws
	 * NumberFormatException, which covers null, empty text, spaces, decimals and values outside
	 * int range. Example: "12" gives 12, "-7" gives -7, "" and "2147483648" give or.
	 */
	public static int parseIntOr(String s, int or) {
		try {
			return Integer.parseInt(s);
		} catch (java.lang.NumberFormatException e) {

		}
		// exception, return or
		return or;
	}

	/**
	 * Walks the tree depth first: groups recurse into each child and only leaves get a summary, so
	 * categories and screens keep whatever summary the XML gave them.
	 */
	private void loadPreferenceSummary(Preference p) {
		if (p instanceof PreferenceGroup) {
			PreferenceGroup pGroup = (PreferenceGroup) p;
			for (int i = 0; i < pGroup.getPreferenceCount(); i++) {
				loadPreferenceSummary(pGroup.getPreference(i));
			}
		} else {
			updateSummary(p);
		}
	}

	/**
	 * A Location reader opens its location view, a Direction reader its RSSI threshold view. The
	 * reader address travels under the "address" extra, the reader type and kind as ordinals, and
	 * the result returns with request code 53.
	 */
	private void openAddressView(String address, LocationKind pFormat) {
		Intent viewIntent = new Intent(Intent.ACTION_VIEW);
		// Direction picks ThresholdLlrpRSSI; every other LocationKind picks LlrpLocationActivity.
		Class<?> view = pFormat == LocationKind.Direction ? ThresholdLlrpRSSI.class : LlrpLocationActivity.class;
		// Builds an explicit component in this app's own package, so the target class must be an
		// activity declared in this application's manifest.
		viewIntent.setComponent(new ComponentName(getActivity().getPackageName(), view.getName()));
		viewIntent.putExtra("address", address);
		// Both enums travel as ordinals, so the receiver must rebuild them by ordinal; reordering
		// the constants of either enum changes what an existing number means.
		viewIntent.putExtra("llrptype", ((OctaneLlrpSettingsActivity) getActivity()).llrpType.ordinal());
		viewIntent.putExtra("octanetype", pFormat.ordinal());
		// request code checked again in onActivityResult
		startActivityForResult(viewIntent, 53);		
	}
	
	/**
	 * Only ListPreferenceShowValueInSummary, which shows its entry label, and EditTextPreference,
	 * which shows its raw text, get a summary; any other type, and a null from an unknown key, is
	 * left unchanged.
	 */
	private void updateSummary(Preference p) {
		if (p instanceof ListPreferenceShowValueInSummary) {
			ListPreferenceShowValueInSummary listPref = (ListPreferenceShowValueInSummary) p;
			p.setSummary(listPref.getEntry());
		} else if (p instanceof EditTextPreference) {
			EditTextPreference editTextPref = (EditTextPreference) p;
			p.setSummary(editTextPref.getText());
		}
	}
	
	/**
	 * Needs onCreate to have run, since it reads the seven edit fields directly. Unparsable text
	 * falls back to 250 for height, 3 for compute window, 4 for tag age, 1 for update reports and
	 * 0 for the rest. Example: height "abc" with settings.timeout 250 and nothing else edited
	 * sends nothing; height "300" sends the whole new set.
	 */
	public void savePreferences() {
		ReaderParams local = new ReaderParams();
		local.timeout = parseIntOr(heightPref.getText(), 250);
		local.mode = parseIntOr(facilityXPref.getText(), 0);
		local.searchMode = parseIntOr(facilityYPref.getText(), 0);
		local.filterMode = parseIntOr(orientationPref.getText(), 0);
		
		// Still read in Direction mode, where the field is removed from the screen; it keeps the
		// text set in onCreate, so it matches the baseline unless that stored value changes.
		local.antennaFlag = parseIntOr(computeWindowPref.getText(), 3);
		local.stateFlag = parseIntOr(tagAgePref.getText(), 4);
		local.reportFlag = parseIntOr(updateReportsPref.getText(), 1);
		
		// only push the parameters when one of them changed
		if (settings.timeout != local.timeout
				|| settings.mode != local.mode
				|| settings.searchMode != local.searchMode
				|| settings.filterMode != local.filterMode
				|| settings.antennaFlag != local.antennaFlag
				|| settings.stateFlag != local.stateFlag
				|| settings.reportFlag != local.reportFlag) {
			LlrpManager mainStarter = LlrpManager.peekInstance();
			mainStarter.setOctaneParams(readerAddress, local);
		}
		// Logs settings, the baseline from onCreate, not the values just parsed into local.
		logSettings("savePreferences");
	}
	
	/**
	 * Public entry that opens the detail view for this screen's reader; readerAddress must already
	 * be set by onCreate.
	 */
	public void openViewFor(LocationKind tLoc) {
		openAddressView(readerAddress, tLoc);
	}
	
	void logSettings(String source) {
		// Labels pair with ReaderParams fields in argument order, so iTagAgeIntervalSeconds prints
		// stateFlag and iHeightCm prints timeout; a new label needs a matching %d and argument at
		// the same position.
		AppLog.LOG.log("Llrp Octane Settings (%s):\n%s\n", source, 
			String.format("iTagAgeIntervalSeconds=%d\n"+
				"iUpdateIntervalSeconds=%d\n"+
				"iComputeWindowSeconds=%d\n"+
				"iHeightCm=%d\n"+
				"iFacilityXLocationCm=%d\n"+
				"iFacilityYLocationCm=%d\n"+
				"iOrientationDegrees=%d\n",
				settings.stateFlag,
				settings.reportFlag,
				settings.antennaFlag,
				settings.timeout,
				settings.mode,
				settings.searchMode,
				settings.filterMode
			)
		);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 53) {
			getActivity();
		}		
	}

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Address and kind are read first because the device lookup and the group pruning below
		// both depend on them.
		readerAddress = ((OctaneLlrpSettingsActivity) getActivity()).address;
		
		postFormat = ((OctaneLlrpSettingsActivity) getActivity()).locationKind;
		
		// Load the preferences from an XML resource
		addPreferencesFromResource(DimenIds.dimenI);
		
		appFactory = InstanceHolder.getInstance();
		
		DeviceRegistry reg = DeviceRegistry.getInstance();
		reader = reg.getDeviceByAddress(readerAddress);
		if (reader != null) {
			// Works on a clone rather than the parser's own params object, giving savePreferences
			// a fixed baseline to compare against.
			settings = reader.getParser().params.clone();
		} else {
			settings = new ReaderParams();
		}
		
		// Every key looked up here must exist in the XML loaded from DimenIds.dimenI; if
		// findPreference returns null, the setText calls below throw NullPointerException.
		heightPref = (EditTextPreference) findPreference("preference_iheightcm");
		facilityXPref = (EditTextPreference) findPreference("preference_facility_xlocation"); 
		facilityYPref = (EditTextPreference) findPreference("preference_facility_ylocation"); 
		orientationPref = (EditTextPreference) findPreference("preference_orientation_degrees"); 
		computeWindowPref = (EditTextPreference) findPreference("preference_compute_window");
		tagAgePref = (EditTextPreference) findPreference("preference_tag_age_interval");
		updateReportsPref = (EditTextPreference) findPreference("preference_update_reports");
		
		// EditTextPreference.setText also persists each value, so stored values are replaced by
		// the reader's current ones each time the screen is created.
		heightPref.setText(String.valueOf(settings.timeout));
		facilityXPref.setText(String.valueOf(settings.mode));
		facilityYPref.setText(String.valueOf(settings.searchMode));
		orientationPref.setText(String.valueOf(settings.filterMode));
		computeWindowPref.setText(String.valueOf(settings.antennaFlag));
		tagAgePref.setText(String.valueOf(settings.stateFlag));
		updateReportsPref.setText(String.valueOf(settings.reportFlag));
		
		logSettings("onCreate");

		// The change listener is registered only in onResume, so the setText writes above raise no
		// callback; these calls set the summaries by hand.
		updateSummary(heightPref);
		updateSummary(facilityXPref);
		updateSummary(facilityYPref);
		updateSummary(orientationPref);
		updateSummary(computeWindowPref);
		updateSummary(tagAgePref);
		updateSummary(updateReportsPref);
		
		
		PreferenceGroup llrpOcPref = (PreferenceScreen) findPreference("octane_settings");

		PreferenceGroup pfCat = (PreferenceCategory) findPreference("post_format_cat");
		
		// Direction: drop the spatial and height categories and the compute window field, and put
		// the toast checkbox in the post format category.
		if (postFormat == LocationKind.Direction) {
			PreferenceCategory pcSpatial = (PreferenceCategory) findPreference("octane_spatial_cat");
			PreferenceGroup pcTime = (PreferenceCategory) findPreference("octane_time_cat");
			PreferenceCategory pcHeight = (PreferenceCategory) findPreference("octane_height_cat");
			
			llrpOcPref.removePreference(pcSpatial);
			llrpOcPref.removePreference(pcHeight);
			pcTime.removePreference(computeWindowPref);
		
			llrpLocationPref = (PreferenceExtButtonLlrp) findPreference("pref_llrp_location");
		
			if (llrpLocationPref != null) {
				// The button preference shows the text of StringIds.stringi1 as its summary.
				String loadText = getResources().getString(StringIds.stringi1);
				llrpLocationPref.setSummaryText(loadText);
			}
	
			CheckBoxPreference cbPref = (CheckBoxPreference) findPreference("cb_toast_notification_sdm");
			pfCat.addPreference(cbPref);

		} else {
			// Every other kind: drop the direction sectors category and take the toast checkbox
			// and the data post mode list out of the post format category.
			PreferenceCategory pcI = (PreferenceCategory) findPreference("direction_sectors_cat");
			llrpOcPref.removePreference(pcI);
			
			toastCheckBox = (CheckBoxPreference) findPreference("cb_toast_notification_sdm");
			listSummaryPref = (ListPreferenceShowValueInSummary) findPreference("pref_data_post_mode_llrp_octane");
			pfCat.removePreference(toastCheckBox);
			pfCat.removePreference(listSummaryPref);

		}

		// Runs after pruning, so only preferences still attached to the screen get summaries.
		loadPreferenceSummary(getPreferenceScreen());
		
	}
	    
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Every pause saves, so leaving the screen, rotating or opening the detail view can push
		// parameters to the reader.
		savePreferences();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
		// Registered here and removed in onStop, so the listener stays active while paused but not
		// yet stopped.
		sharedPref.registerOnSharedPreferenceChangeListener(this);

	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
		// findPreference returns null for keys outside this screen, and updateSummary ignores
		// null, so unrelated preference changes do nothing here.
		Preference p = findPreference(key);
		updateSummary(p);
	}

	@Override
	public void onStop() {
		super.onStop();
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
		sharedPref.unregisterOnSharedPreferenceChangeListener(this);
	}
	
	
}
