/*
 * On a click, shows a dialog offering to switch between two app versions, tracked by the boolean
 * DEV_FLAG_KEY in default shared preferences. The current and target version labels are string
 * resources chosen by that flag. The positive button hands the flag to VersionChangeOkListener,
 * which flips it and restarts, while VersionChangeCancelListener on the negative button does
 * nothing.
 */
package cn.com.obrafen.modernlady.activity;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;

import cn.com.obrafen.modernlady.R;

class VersionChangeListener implements View.OnClickListener {
    final RootActivity activity;

    VersionChangeListener(RootActivity toActivity) {
        activity = toActivity;
    }

    public void onClick(View v) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
        // An unset key counts as developing, so on a first run the dialog offers the editor
        // version.
        final boolean developing = preferences.getBoolean("DEV_FLAG_KEY", true);
        String curVersion;
        String newVersion;
        if (developing) {
            curVersion = activity.getString(R.string.ilady_version_dev);
            newVersion = activity.getString(R.string.ilady_version_editor);
        } else {
            newVersion = activity.getString(R.string.ilady_version_dev);
            curVersion = activity.getString(R.string.ilady_version_editor);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        String versionChange = activity.getString(R.string.ilady_version_change);
        // The message shows the current-version label and version, then a blank line and the
        // change message.
        String currentVersion = String.format("\n%s %s \n\n%s\n",
                activity.getString(R.string.ilady_version_current), curVersion,
                activity.getString(R.string.ilady_version_change_message));
        String cancel = activity.getString(R.string.ilady_version_change_cancel);
        String ok = activity.getString(R.string.ilady_version_change_ok);
        builder.setTitle(versionChange)
                .setMessage(currentVersion)
                .setNegativeButton(cancel, new VersionChangeCancelListener(this))
                .setPositiveButton(String.format("%s %s", ok, newVersion), new VersionChangeOkListener(this, preferences, developing));
        AlertDialog dialog = builder.create();
        dialog.show();
    }
}
