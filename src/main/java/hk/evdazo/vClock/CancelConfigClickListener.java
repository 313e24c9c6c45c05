/*
 * Handles the cancel button of the widget configuration screen: it reports RESULT_CANCELED with
 * the widget id and closes the activity.
 */
package hk.evdazo.vClock;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.view.View;

class CancelConfigClickListener implements View.OnClickListener {
    final ConfigActivity activity;

    CancelConfigClickListener(ConfigActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        Intent resultValue = new Intent();
        // The widget id goes in EXTRA_APPWIDGET_ID, the extra that a configuration result carries.
        resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
                activity.widgetId);
        activity.setResult(Activity.RESULT_CANCELED, resultValue);
        activity.finish();
    }
}
