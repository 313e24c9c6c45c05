/*
 * Adds each kind of widget the way a launcher would. It prints the widget's time, the AM/PM text
 * when shown, and the date, without asserting anything.
 */
package hk.evdazo.vClock;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

/**
 * Starts the app in Robolectric, which stands in for Android, and plays the home screen's part:
 * adds a small and a large widget through their providers, opens each one's configuration screen,
 * presses OK and prints what the widget then shows. The README runs it with -Dtest=HomeScreen.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeScreen
{
    @Test
    public void addWidgets() throws Exception
    {
        addWidget("Small widget", new WidgetProvider(), R.layout.widget, ConfigActivity.class);
        addWidget("Large 4x2 widget", new LargeWidgetProvider(), R.layout.widget_large, LargeConfigActivity.class);
    }

    private static void addWidget(String name, AppWidgetProvider provider, int layout,
            Class<? extends Activity> configActivity)
    {
        Context context = RuntimeEnvironment.getApplication();
        ShadowAppWidgetManager host = shadowOf(AppWidgetManager.getInstance(context));
        // Enabling comes first, as on a home screen, so the provider's receiver and minute alarm
        // exist before any widget does.
        provider.onEnabled(context);
        int widgetId = host.createWidget(provider.getClass(), layout);
        Intent intent = new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        // setup runs create, start and resume, so the OK button is ready to click.
        Activity activity = Robolectric.buildActivity(configActivity, intent).setup().get();
        // OK saves the screen's current settings and draws the widget, so the host's view can be
        // read straight after.
        activity.findViewById(R.id.okButton).performClick();
        View widget = host.getViewFor(widgetId);
        View amPmView = widget.findViewById(R.id.amPmView);
        // The AM/PM text is added only when its view is visible, which is not the case in 24-hour
        // mode.
        System.out.println(name + " " + widgetId + ": " + text(widget, R.id.timeView)
                + (amPmView.getVisibility() == View.VISIBLE ? " " + text(widget, R.id.amPmView) : "")
                + ", " + text(widget, R.id.dateView));
    }

    private static CharSequence text(View widget, int id)
    {
        return ((TextView) widget.findViewById(id)).getText();
    }
}
