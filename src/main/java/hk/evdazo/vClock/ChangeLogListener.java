package hk.evdazo.vClock;

import android.app.AlertDialog;
import android.content.Context;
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
        Context context = this.activity;
        // The config activity is used as the dialog context, which a dialog needs for its window.
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
        dialogBuilder.setTitle(context.getString(R.string.config_change_log_title));
        dialogBuilder.setMessage(context.getString(R.string.about_change_log_details));
        dialogBuilder.setPositiveButton(context.getString(android.R.string.ok), null);
        dialogBuilder.create().show();
        
        // Set click event consumed.
        return true;
    }
    
    final ConfigActivity activity;
}
