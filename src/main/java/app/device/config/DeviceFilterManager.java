/*
 * Decides whether scanned tags are accepted by combining preference-driven length and type rules
 * with rule rows held by FilterManager. It also keeps an in-memory duplicate table keyed by tag
 * and, optionally, by source. A single shared instance is created on the first getInstance call,
 * and every call replaces the static context used for preferences and database access.
 * Construction and reload read preferences before rebuilding the table, because the table's kind
 * and timeout come from those flags. A matching rule with a sound URI plays that sound as a side
 * effect of the check.
 */
package app.device.config;

import app.database.FilterMode;
import app.database.FilterManager;
import app.filter.ExpiringKeyCache;
import app.filter.FilterTagRow;
import app.filter.PersistentDataFilter;
import app.bluetooth.BluetoothUtils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import java.util.ArrayList;

public class DeviceFilterManager {

    private ArrayList ignoreList = new ArrayList();
    private ArrayList allowList = new ArrayList();
    private ExpiringKeyCache filterTable;

    private boolean seeAsNew = true;
    private boolean neverPostDuplicate = false;
    private boolean ignoreAntennaSource = false;
    private int seeAsNewValue = 0;

    public static final String[] FILTER_MODES = { "ignore", "allow" };
    private static DeviceFilterManager instance = null;
    private static Context context;

    private DeviceFilterManager() {
        loadPreferences();
        initTable();
    }

    /**
     * The context is stored before construction because the constructor's loadPreferences reads
     * it.
     */
    public static DeviceFilterManager getInstance(Context context) {
        DeviceFilterManager.context = context;
        if (instance == null) {
            Log.d("SerialDeviceManager", "ourInstance == null");
            instance = new DeviceFilterManager();
        } else {
            Log.d("SerialDeviceManager", "ourInstance != null");
        }
        return instance;
    }

    /**
     * Checks run in a fixed order and the first hit decides: length, exact ignore, exact allow,
     * ignore prefix, then allow prefix. With the length filter on and a stored value of "24", only
     * 24-character tags continue. An unparsable or zero value rejects every tag.
     */
    private boolean passesFilter(String tag) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        boolean allowAllIfTableEmpty = false;
        boolean enableTypeFilters = pref.getBoolean("pref_tag_type_filters_enable_sdm", false);

        // check length allowed length filter here.
        if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean("pref_tag_enable_filter_by_length", false)) {
            String val = PreferenceManager.getDefaultSharedPreferences(context).getString("pref_allow_length_equals", "0");
            int numval = 0;
            try {
                numval = Integer.parseInt(val);
            } catch (NumberFormatException e) {

            }
            if (numval == 0 || tag.length() != numval) {
                return false;
            }
        }
        // With type filters off, any tag that got past the length check is accepted.
        if (!enableTypeFilters) {
            return true;
        }
        // reset this flag if there is filter
        allowAllIfTableEmpty = true;
        FilterTagRow r = null;

        AppLog.LOG.print("Filter table enabled\n");

        r = findFilter(tag, FilterMode.IGNORE.ordinal());
        if (r != null) {
            AppLog.LOG.print("found in ignored\n");
            String dbSoundUri = r.getSoundUri();
            if (dbSoundUri.length() > 0) {
                BluetoothUtils.playAudio(context, dbSoundUri, true);
            }
            return false;
        }
        r = findFilter(tag, FilterMode.ALLOW.ordinal());
        if (r != null) {
            String dbSoundUri = r.getSoundUri();
            if (dbSoundUri.length() > 0) {
                BluetoothUtils.playAudio(context, dbSoundUri, true);
            }
            AppLog.LOG.print("found in allow\n");
            return true;
        }

        ArrayList filters = getFilterList(FilterMode.IGNORE_START_WITH.ordinal());
        if (filters != null) {
            for (int j = 0; j < filters.size(); j++) {
                FilterTagRow _row = (FilterTagRow) filters.get(j);
                if (tag.startsWith(_row.getTag())) {
                    AppLog.LOG.print("found in ignored start with\n");
                    String dbSoundUri = _row.getSoundUri();
                    if (dbSoundUri.length() > 0) {
                        BluetoothUtils.playAudio(context, dbSoundUri, true);
                    }
                    return false;
                }
            }
        }

        filters = getFilterList(FilterMode.ALLOW_START_WITH.ordinal());
        if (filters != null) {
            for (int j = 0; j < filters.size(); j++) {
                FilterTagRow _row = (FilterTagRow) filters.get(j);
                if (tag.startsWith(_row.getTag())) {
                    AppLog.LOG.print("found in allow start with\n");
                    String dbSoundUri = _row.getSoundUri();
                    if (dbSoundUri.length() > 0) {
                        BluetoothUtils.playAudio(context, dbSoundUri, true);
                    }
                    return true;
                }
            }
        }

        // When no rule matched, the tag is rejected if allow rules are counted or the allow-prefix
        // list came back non-null. Otherwise it is accepted, since the flag is true at this point.
        if (getCount(FilterMode.ALLOW) > 0 || filters != null)
            return false;

        return allowAllIfTableEmpty;
    }

    /**
     * The previous table is reset before it is replaced. Both cache branches set mode 2, but when
     * seeAsNew is off the timeout is forced to 0.
     */
    private void initTable() {
        if (filterTable != null) {
            filterTable.reset();
        }

        if (neverPostDuplicate) {
            filterTable = new PersistentDataFilter();
            filterTable.setMode(1);
        } else {
            filterTable = new ExpiringKeyCache();
            if (seeAsNew) {
                filterTable.setMode(2);
            } else {
                seeAsNewValue = 0;
                filterTable.setMode(2);
            }
        }
        filterTable.setTimeoutSeconds(seeAsNewValue);
    }

    /**
     * The current field values serve as defaults, so a missing key keeps whatever was loaded
     * before.
     */
    private void loadPreferences() {
        seeAsNew = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).getBoolean("filter_see_as_new_sdm", seeAsNew);
        neverPostDuplicate = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).getBoolean("filter_never_post_dup_db_sdm", neverPostDuplicate);
        seeAsNewValue = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).getInt("filter_see_as_new_value_sdm", seeAsNewValue);
        ignoreAntennaSource = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).getBoolean("pref_ignore_antenna_source_sdm",
                ignoreAntennaSource);
    }

    public void reload() {
        loadPreferences();
        initTable();
    }

    public void pause() {
        if (filterTable != null)
            filterTable.clear();
    }

    public void closeFilter() {
        AppLog.LOG.print("TableFiltersSettingsActivity.closeFilter\n");
        FilterManager.getInstance(context).closeDatabase();
    }

    public void close() {
        if (filterTable != null)
            filterTable.reset();

        closeFilter();
    }

    public long getCount(FilterMode m) {
        return FilterManager.getInstance(context).countTagsInActiveTables(m);
    }

    public long getCountByType(FilterMode m) {
        return FilterManager.getInstance(context).countActiveTags(m);
    }

    int getTableStatus() {
        if (filterTable != null)
            return filterTable.size();
        return 0;
    }

    public ArrayList getFilterList(int type) {
        return FilterManager.getInstance(context).getTagsByType(type);
    }

    /**
     * True when passesFilter rejects the key, and any rule sound is played along the way.
     */
    public boolean containsTag(String key) {
        return !passesFilter(key);
    }

    /**
     * Unless the source is ignored or negative, the source becomes part of the key. Tag "ABC" from
     * source 2 is looked up as "ABC_2", so the same tag from another source is tracked separately.
     * The result is the negation of isAcceptable.
     */
    public boolean matchesTag(String key, int src) {
        if (ignoreAntennaSource || src < 0)
            return !filterTable.isAcceptable(key);
        return !filterTable.isAcceptable(String.format("%s_%d", key, src));
    }

    public FilterTagRow findFilter(String tag, int mode) {
        return FilterManager.getInstance(context).getTag(tag, mode);
    }

}
