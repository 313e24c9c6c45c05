/*
 * Redraws every small clock widget on each broadcast it receives. Before that, a time zone change
 * or a time or hour format change lets the provider update its shared state. The update action can
 * also carry an alarm clock app to launch. The three package-private hooks are what the large
 * widget's subclass overrides, so both kinds share onReceive.
 */
package hk.evdazo.vClock;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

/**
 * Keeps the small widgets current: the minute alarm, a time zone change and a time or 12/24 hour
 * setting change redraw them, and a tap opens the alarm clock app that the provider found.
 */
public class ClockUpdateReceiver extends BroadcastReceiver
{
    public static final String UPDATE_ACTION = "hk.evdazo.vClock.UPDATE";

    @Override
    public void onReceive(Context context, Intent intent)
    {
        String action = intent.getAction();
        if (Intent.ACTION_TIMEZONE_CHANGED.equals(action))
        {
            this.updateTimeZone();
        }
        else if (Intent.ACTION_TIME_CHANGED.equals(action))
        {
            // Also sent when the 12/24 hour setting changes.
            this.update24HourFormat(context);
        }
        else if (UPDATE_ACTION.equals(action))
        {
            // The {package, class} pair is only there when an alarm clock app was found.
            String[] alarmApp = intent.getStringArrayExtra(context.getPackageName());
            if (alarmApp != null)
            {
                Intent alarmIntent = new Intent(Intent.ACTION_MAIN);
                alarmIntent.setComponent(new ComponentName(alarmApp[0], alarmApp[1]));
                // Needed because the activity is started from a receiver's context rather than
                // from an activity.
                alarmIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(alarmIntent);
            }
        }
        // Runs for every action, including ones matched by none of the branches above, so each
        // broadcast ends with a redraw.
        this.updateAllWidgets(context);
    }

    void updateTimeZone()
    {
        WidgetProvider.updateTimeZone();
    }

    void update24HourFormat(Context context)
    {
        WidgetProvider.update24HourFormat(context);
    }

    void updateAllWidgets(Context context)
    {
        WidgetProvider.updateAllWidgets(context);
    }
}
