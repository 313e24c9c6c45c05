/*
 * Handles the save button of the large widget's configuration screen, using keys prefixed with
 * "4x2". It copies the language and date pattern from the unsuffixed keys into per-widget keys. It
 * then redraws the widget through LargeWidgetProvider, returns RESULT_OK with the id and finishes.
 */
package hk.evdazo.vClock;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;

import java.util.Locale;

class SaveLargeConfigClickListener implements View.OnClickListener {
    final LargeConfigActivity activity;

    SaveLargeConfigClickListener(LargeConfigActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        final SharedPreferences prefs = PreferenceManager.
                getDefaultSharedPreferences(activity);
        String clockLanguage = prefs.getString(activity.getString(
                R.string.config_clock_language_key),
                Locale.getDefault().toString());
        String dateFormat = prefs.getString(activity.getString(
                R.string.config_date_format_key),
                activity.getString(R.string.config_date_format_default));

        SharedPreferences.Editor editor = prefs.edit();
        // The key is "4x2", then the shared key, then the id; for id 12 the language goes under
        // "4x2" + key + "12", so it stays apart from the regular widget's entries.
        editor.putString("4x2"
                + activity.getString(R.string.config_clock_language_key)
                + String.valueOf(activity.widgetId), clockLanguage);
        editor.putString("4x2"
                + activity.getString(R.string.config_date_format_key)
                + String.valueOf(activity.widgetId), dateFormat);
        // This commit is synchronous, so the values are written before updateWidget runs.
        editor.commit();

        LargeWidgetProvider.updateWidget(activity, activity.widgetId);

        Intent resultValue = new Intent();
        resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
                activity.widgetId);
        activity.setResult(Activity.RESULT_OK, resultValue);
        activity.finish();
    }
}
