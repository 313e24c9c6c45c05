/*
 * Builds and shows a dialog with the change log title and text each time the preference it listens
 * to is clicked. The large configuration activity serves as both the dialog's context and the
 * source of its strings.
 */
package hk.evdazo.vClock;

import android.app.AlertDialog;
import android.preference.Preference;

/**
 * Shows the change log in a dialog when its preference is clicked.
 */
class LargeChangeLogClickListener implements Preference.OnPreferenceClickListener {
    final LargeConfigActivity activity;

    LargeChangeLogClickListener(LargeConfigActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        // The activity is passed rather than the application because a dialog needs a window
        // context.
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        builder.setTitle(activity.getString(R.string.config_change_log_title));
        builder.setMessage(activity.getString(R.string.about_change_log_details));
        builder.setPositiveButton(activity.getString(android.R.string.ok), null);

        builder.create().show();

        // Returning true marks the click as handled. The OK button has no listener, so tapping it
        // only dismisses the dialog.
        return true;
    }
}
