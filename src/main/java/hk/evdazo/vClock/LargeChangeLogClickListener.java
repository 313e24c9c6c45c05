package hk.evdazo.vClock;

import android.app.AlertDialog;
import android.content.Context;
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
        Context context = activity;
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        builder.setTitle(context.getString(R.string.config_change_log_title));
        builder.setMessage(context.getString(R.string.about_change_log_details));
        builder.setPositiveButton(context.getString(android.R.string.ok), null);

        AlertDialog dialog = builder.create();
        dialog.show();

        // Returning true marks the click as handled. The OK button has no listener, so tapping it
        // only dismisses the dialog.
        return true;
    }
}
