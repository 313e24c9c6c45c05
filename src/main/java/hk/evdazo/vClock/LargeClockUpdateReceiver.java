/*
 * Reuses the parent's onReceive, including the alarm app launch, and only sends its three hooks to
 * the large widget provider's static methods.
 */
package hk.evdazo.vClock;

import android.content.Context;

/**
 * Does for the large widgets what ClockUpdateReceiver does for the small ones.
 */
public class LargeClockUpdateReceiver extends ClockUpdateReceiver
{
    @Override
    void updateTimeZone()
    {
        LargeWidgetProvider.updateTimeZone();
    }

    @Override
    void update24HourFormat(Context context)
    {
        LargeWidgetProvider.update24HourFormat(context);
    }

    @Override
    void updateAllWidgets(Context context)
    {
        LargeWidgetProvider.updateAllWidgets(context);
    }
}
