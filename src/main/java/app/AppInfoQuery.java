package app;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * One installed app that can be launched: its package name, title and icon. An instance made
 * with the no-argument constructor holds nothing and is used only to call getInstalledApps.
 */
public class AppInfoQuery {

    private String packageName;
    private String title;
    private Drawable icon;

    public AppInfoQuery() {
    }

    AppInfoQuery(String packageName, String title, Drawable icon) {
        this.packageName = packageName;
        this.title = title;
        this.icon = icon;
    }

    /**
     * Lists the apps that have a launcher activity, one entry per package, sorted by title. It
     * loads every icon, so callers run it off the UI thread.
     */
    public ArrayList<AppInfoQuery> getInstalledApps(Context context) {
        PackageManager pm = context.getPackageManager();
        Intent launcher = new Intent(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        List<ResolveInfo> activities = pm.queryIntentActivities(launcher, 0);

        ArrayList<AppInfoQuery> apps = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        for (ResolveInfo info : activities) {
            String pkg = info.activityInfo.packageName;
            if (seen.add(pkg)) {
                CharSequence label = info.loadLabel(pm);
                apps.add(new AppInfoQuery(pkg, label != null ? label.toString() : pkg, info.loadIcon(pm)));
            }
        }
        apps.sort((a, b) -> a.title.compareToIgnoreCase(b.title));
        return apps;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getTitle() {
        return title;
    }

    public Drawable getIcon() {
        return icon;
    }
}
