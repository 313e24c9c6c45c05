/*
 * Robolectric tests of both widget providers and their receivers. Enabling turns on a receiver and
 * schedules a one-minute alarm, and each widget is drawn from settings stored as its key plus the
 * id, with 4x2 in front for the large one. Firing the alarm, a time zone or time change broadcast,
 * or a tap redraws the widgets, and a tap opens the alarm clock app found at enable time. Deleting
 * and disabling remove only each provider's own keys and alarm. assertNow formats the current time
 * and allows one minute of slack, and ConfigTest uses it too.
 */
package hk.evdazo.vClock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest
{
    /**
     * Captured once, so that restoreTimeZone can undo the change made by the receiver test.
     */
    private static final TimeZone ZONE = TimeZone.getDefault();
    private static final ComponentName DESK_CLOCK =
            new ComponentName("com.android.deskclock", "com.android.deskclock.DeskClock");
    private final Application context = RuntimeEnvironment.getApplication();
    private final ShadowAppWidgetManager host = shadowOf(AppWidgetManager.getInstance(context));
    private final ShadowAlarmManager alarms =
            shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    private final String languageKey = context.getString(R.string.config_clock_language_key);
    private final String dateKey = context.getString(R.string.config_date_format_key);

    @After
    public void restoreTimeZone()
    {
        // TimeZone's default is process-wide, so leaving it changed would affect the tests that
        // follow.
        TimeZone.setDefault(ZONE);
    }

    @Test
    public void smallWidgetShowsEachWidgetsLanguageAndDateIn12HourMode()
    {
        // A setting of 12 gives hh:mm with a visible AM/PM view; 24 gives HH:mm with that view
        // hidden.
        setHourFormat("12");
        new WidgetProvider().onEnabled(context);
        assertReceiverEnabled(ClockUpdateReceiver.class, true);
        // Enabling schedules a repeating alarm of 60000 ms, one minute.
        assertEquals(60000L, alarms.peekNextScheduledAlarm().interval);

        int[] ids = host.createWidgets(WidgetProvider.class, R.layout.widget, 2);
        // Only the second widget gets keys, so the first falls back to the defaults.
        prefs.edit().putString(languageKey + ids[1], "de_DE").putString(dateKey + ids[1], "EEEE d. MMMM").commit();
        // Settings are read when a widget is drawn, so it is redrawn explicitly after they are
        // written.
        WidgetProvider.updateWidget(context, ids[1]);
        assertShows(ids[0], "hh:mm", "aa", context.getString(R.string.config_date_format_default), Locale.getDefault());
        assertShows(ids[1], "hh:mm", "aa", "EEEE d. MMMM", Locale.GERMANY);
    }

    @Test
    public void largeWidgetShowsItsPrefixedSettingsIn24HourMode()
    {
        setHourFormat("24");
        new LargeWidgetProvider().onEnabled(context);
        assertReceiverEnabled(LargeClockUpdateReceiver.class, true);
        int id = host.createWidget(LargeWidgetProvider.class, R.layout.widget_large);
        // The small widget's keys for the same id are not the large one's.
        prefs.edit().putString(dateKey + id, "yyyy").putString("4x2" + dateKey + id, "d/M").commit();
        LargeWidgetProvider.updateWidget(context, id);
        // The unprefixed yyyy is ignored and d/M is shown.
        assertShows(id, "HH:mm", null, "d/M", Locale.getDefault());
    }

    @Test
    public void receiverRedrawsOnTickTimeZoneAndHourFormatAndTapOpensAlarmApp() throws Exception
    {
        setHourFormat("12");
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(DESK_CLOCK);
        new WidgetProvider().onEnabled(context);
        int id = host.createWidget(WidgetProvider.class, R.layout.widget);

        prefs.edit().putString(dateKey + id, "yyyy-MM-dd").commit();
        // Sending the alarm's pending intent delivers the update broadcast, and idling the looper
        // lets the receiver run and redraw.
        alarms.peekNextScheduledAlarm().operation.send();
        ShadowLooper.idleMainLooper();
        assertShows(id, "hh:mm", "aa", "yyyy-MM-dd", Locale.getDefault());

        // Picks a zone that surely differs from the default. If the default is already nine hours
        // ahead (9 × 3600000 = 32400000 ms), UTC is used, otherwise Tokyo.
        TimeZone.setDefault(TimeZone.getTimeZone(ZONE.getRawOffset() == 9 * 3600000 ? "UTC" : "Asia/Tokyo"));
        context.sendBroadcast(new Intent(Intent.ACTION_TIMEZONE_CHANGED));
        ShadowLooper.idleMainLooper();
        // assertNow formats in the new default zone as well, so a match shows the widget was
        // redrawn in it.
        assertShows(id, "hh:mm", "aa", "yyyy-MM-dd", Locale.getDefault());

        setHourFormat("24");
        context.sendBroadcast(new Intent(Intent.ACTION_TIME_CHANGED));
        ShadowLooper.idleMainLooper();
        // The hour format change arrives as ACTION_TIME_CHANGED, and after the redraw the AM/PM
        // view is hidden.
        assertShows(id, "HH:mm", null, "yyyy-MM-dd", Locale.getDefault());

        // The tap sends the update broadcast carrying the alarm app that was found when the
        // provider was enabled.
        host.getViewFor(id).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(DESK_CLOCK, shadowOf(context).getNextStartedActivity().getComponent());
    }

    @Test
    public void tapWithoutAlarmAppOpensNothingUntilOneIsInstalled()
    {
        new LargeWidgetProvider().onEnabled(context);
        int id = host.createWidget(LargeWidgetProvider.class, R.layout.widget_large);
        prefs.edit().putString("4x2" + dateKey + id, "yyyy-MM-dd").commit();
        host.getViewFor(id).performClick();
        ShadowLooper.idleMainLooper();
        // No alarm app existed at enable time, so the tap carries none and nothing starts.
        assertNull(shadowOf(context).getNextStartedActivity());
        // The tap still redraws, through the large widget's receiver.
        assertNow("yyyy-MM-dd", Locale.getDefault(), host.getViewFor(id), R.id.dateView);

        // Once enabled again, the redrawn widget's tap carries the newly found alarm app.
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(DESK_CLOCK);
        // The lookup happens on enable, so disabling and enabling again is what picks up the newly
        // added app.
        new LargeWidgetProvider().onDisabled(context);
        new LargeWidgetProvider().onEnabled(context);
        host.getViewFor(id).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(DESK_CLOCK, shadowOf(context).getNextStartedActivity().getComponent());
    }

    @Test
    public void removingWidgetsDropsOnlyTheirOwnKeys()
    {
        new WidgetProvider().onEnabled(context);
        new LargeWidgetProvider().onEnabled(context);
        prefs.edit().putString(languageKey, "de_DE").putString(languageKey + 1, "de_DE")
                .putString(dateKey + 1, "d").putString(languageKey + 2, "fr_FR")
                .putString("4x2" + languageKey + 1, "it_IT").commit();

        // Deleting id 1 removes only the small widget's keys ending in 1, and keeps id 2 and the
        // large widget's 4x2 keys.
        new WidgetProvider().onDeleted(context, new int[]{1});
        assertFalse(prefs.contains(languageKey + 1));
        assertFalse(prefs.contains(dateKey + 1));
        assertTrue(prefs.contains(languageKey + 2));
        assertTrue(prefs.contains("4x2" + languageKey + 1));

        // Disabling the small provider turns off its receiver, cancels only its own alarm and
        // removes its remaining keys, including the bare language key.
        new WidgetProvider().onDisabled(context);
        assertReceiverEnabled(ClockUpdateReceiver.class, false);
        assertEquals(1, alarms.getScheduledAlarms().size());
        assertEquals(LargeClockUpdateReceiver.class.getName(),
                shadowOf(alarms.peekNextScheduledAlarm().operation).getSavedIntent().getComponent().getClassName());
        assertFalse(prefs.contains(languageKey));
        assertFalse(prefs.contains(languageKey + 2));
        assertTrue(prefs.contains("4x2" + languageKey + 1));

        // Once both providers are disabled, no alarm and no preference is left.
        new LargeWidgetProvider().onDisabled(context);
        assertReceiverEnabled(LargeClockUpdateReceiver.class, false);
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        assertTrue(prefs.getAll().isEmpty());
    }

    private void setHourFormat(String hours)
    {
        // Writes the system 12/24 hour setting that the providers read when drawing.
        Settings.System.putString(context.getContentResolver(), Settings.System.TIME_12_24, hours);
    }

    /**
     * Compares against the state set explicitly on the component, which differs from the unset
     * default state.
     */
    private void assertReceiverEnabled(Class<?> receiver, boolean enabled)
    {
        assertEquals(enabled ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                context.getPackageManager().getComponentEnabledSetting(new ComponentName(context, receiver)));
    }

    /**
     * A null AM/PM pattern means that view is hidden.
     */
    private void assertShows(int id, String time, String amPm, String date, Locale locale)
    {
        View widget = host.getViewFor(id);
        assertNow(time, locale, widget, R.id.timeView);
        View amPmView = widget.findViewById(R.id.amPmView);
        // The view must be visible exactly when an AM/PM pattern was given.
        assertEquals(amPm != null, amPmView.getVisibility() == View.VISIBLE);
        if (amPm != null)
        {
            assertNow(amPm, locale, widget, R.id.amPmView);
        }
        assertNow(date, locale, widget, R.id.dateView);
    }

    static void assertNow(String pattern, Locale locale, View parent, int id)
    {
        String shown = ((TextView) parent.findViewById(id)).getText().toString();
        SimpleDateFormat format = new SimpleDateFormat(pattern, locale);
        // With hh:mm, a view drawn at 10:59:59.9 and checked at 11:00:00.1 matches, because now
        // minus 60000 ms formats as 10:59.
        long now = System.currentTimeMillis();
        // The minute may have turned since the view was drawn.
        assertTrue(shown, shown.equals(format.format(now)) || shown.equals(format.format(now - 60000L)));
    }
}
