package hk.evdazo.vClock;

import android.app.AlertDialog;
import android.preference.Preference;

/**
 * Shows the change log in a dialog when the preference is clicked.
 */
class ChangeLogListener implements Preference.OnPreferenceClickListener
{
    ChangeLogListener(ConfigActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public boolean onPreferenceClick(Preference preference)
    {
        // Create the dialog.
        // The config activity is used as the dialog context, which a dialog needs for its window.
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this.activity);
        dialogBuilder.setTitle(this.activity.getString(R.string.config_change_log_title));
        dialogBuilder.setMessage(this.activity.getString(R.string.about_change_log_details));
        dialogBuilder.setPositiveButton(this.activity.getString(android.R.string.ok), null);
        dialogBuilder.create().show();
        
        // Set click event consumed.
        return true;
    }
    
    final ConfigActivity activity;
}
