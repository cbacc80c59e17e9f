package app.device.config;

import static org.junit.Assert.assertEquals;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import app.database.FilterManager;
import app.database.FilterMode;
import app.database.FilterTable;
import app.filter.FilterTagRow;

import com.elremex.MainApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** What the running SDM lets post: filter tables (block/allow, exact/starts-with) and duplicate suppression. */
@RunWith(RobolectricTestRunner.class)
public class DataFilterTest {

    static String decide(AppLog sdm, String... tags) {
        StringBuilder posts = new StringBuilder();
        for (String tag : tags) posts.append(sdm.isInDataFilter(tag) ? "-" : "+").append(tag).append(' ');
        return posts.toString().trim();
    }

    @Test
    public void filterTablesDecideWhichTagsPost() throws Exception {
        MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
        SdmEventsTest.start(app);
        AppLog sdm = InstanceHolder.getInstance();
        FilterManager tables = FilterManager.getInstance(app);
        String[][] rows = {{"block", "BAD1"}, {"blockStart", "DEAD"}, {"allow", "OK1"}, {"allowStart", "E200"}};
        FilterMode[] modes = {FilterMode.IGNORE, FilterMode.IGNORE_START_WITH, FilterMode.ALLOW, FilterMode.ALLOW_START_WITH};
        FilterTable[] made = new FilterTable[4];
        for (int i = 0; i < 4; i++) {
            made[i] = new FilterTable(rows[i][0], modes[i], true);
            tables.saveOrUpdateFilterTable(made[i]);
            tables.saveScan(new FilterTagRow(rows[i][1], "", true), made[i]);
        }
        // filter tables are off until the setting turns them on
        assertEquals("+BAD1 +OTHER", decide(sdm, "BAD1", "OTHER"));
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("pref_tag_type_filters_enable_sdm", true).commit();
        // with allow tables, only what they hold posts; block wins
        assertEquals("-BAD1 -DEADBEEF +OK1 +E2001234 -OK2 -OTHER",
                decide(sdm, "BAD1", "DEADBEEF", "OK1", "E2001234", "OK2", "OTHER"));
        // block tables alone let everything else through
        made[2].setActive(false);
        made[3].setActive(false);
        tables.saveOrUpdateFilterTable(made[2]);
        tables.saveOrUpdateFilterTable(made[3]);
        assertEquals("-BAD1 -DEADBEEF +OK1 +OTHER", decide(sdm, "BAD1", "DEADBEEF", "OK1", "OTHER"));
        // removing a table that holds a tag drops the table too
        tables.removeFilterTable("block");
        assertEquals(null, tables.getFilterTable("block"));
        assertEquals("+BAD1 -DEADBEEF", decide(sdm, "BAD1", "DEADBEEF"));
    }

    @Test
    public void duplicatesAreSuppressedWithinTheWindowOrForever() throws Exception {
        MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
        SdmEventsTest.start(app);
        AppLog sdm = InstanceHolder.getInstance();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        prefs.edit().putBoolean("filter_see_as_new_sdm", true).putInt("filter_see_as_new_value_sdm", 2).commit();
        sdm.reopenDataFilter();
        assertEquals(false, sdm.matchesDataFilter("T1", 1));
        assertEquals(true, sdm.matchesDataFilter("T1", 1));
        // the same tag from another antenna is another scan
        assertEquals(false, sdm.matchesDataFilter("T1", 2));
        Thread.sleep(2100);
        assertEquals(false, sdm.matchesDataFilter("T1", 1));
        assertEquals(true, sdm.matchesDataFilter("T1", 1));

        prefs.edit().putBoolean("filter_never_post_dup_db_sdm", true).commit();
        sdm.reopenDataFilter();
        assertEquals(false, sdm.matchesDataFilter("T2", -1));
        assertEquals(true, sdm.matchesDataFilter("T2", -1));
        // pausing the filter forgets what was seen
        sdm.pauseDataFilter();
        assertEquals(false, sdm.matchesDataFilter("T2", -1));
    }
}
