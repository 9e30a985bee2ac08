/*
 * Keeps the app's single web entry both in a field and in private preferences named after the
 * package. saveEntry writes both at once, and getEntry hands back the field, rebuilding it from
 * the preferences only while it is null, so a saved entry outlives the process. openEntryActivity
 * starts EntryActivity for a result under its REQUEST_CODE so the caller can tell that answer
 * apart.
 */
package com.velrora.ranzhiweb;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import com.velrora.ranzhiweb.activities.EntryActivity;
import com.velrora.ranzhiweb.utils.WebEntry;

public class App extends Application
{
    private static final String PREFS_ADDRESS = "entry_address";
    private static final String PREFS_VERSION = "entry_version";

    private WebEntry entry;

    public String getVersionName()
    {
        try {
            return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /**
     * The saved entry, restored from the preferences on first use; null when none was saved.
     */
    public WebEntry getEntry()
    {
        if (entry == null) {
            SharedPreferences prefs = getSharedPreferences(getPackageName(), MODE_PRIVATE);
            String address = prefs.getString(PREFS_ADDRESS, null);
            if (address != null) {
                entry = new WebEntry(address, prefs.getString(PREFS_VERSION, null));
            }
        }
        return entry;
    }

    /**
     * The entry needs a non-null address because its text is stored; apply writes in the
     * background.
     */
    public void saveEntry(WebEntry entry)
    {
        this.entry = entry;
        getSharedPreferences(getPackageName(), MODE_PRIVATE).edit()
            .putString(PREFS_ADDRESS, entry.getAddress().toString())
            .putString(PREFS_VERSION, entry.getVersion())
            .apply();
    }

    public void openEntryActivity(Activity activity)
    {
        activity.startActivityForResult(new Intent(activity, EntryActivity.class), EntryActivity.REQUEST_CODE);
    }
}
