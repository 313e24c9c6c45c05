/*
 * Keeps the larger clock widgets up to date. A static ClockFormatter, created lazily and shared by
 * every widget of this provider, is set to each widget's stored locale and date pattern before
 * that widget's RemoteViews are built and pushed. Per-widget settings live in default shared
 * preferences under "4x2" plus the setting key plus the widget ID. onEnabled enables
 * LargeClockUpdateReceiver and schedules a repeating minute broadcast to it, and onDisabled
 * reverses both, drops the formatter and clears the prefixed settings.
 */
package hk.evdazo.vClock;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.widget.RemoteViews;

import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public class LargeWidgetProvider extends AppWidgetProvider
{
    /**
     * Does nothing while the formatter is null. initialize calls it right after creating the
     * formatter.
     */
    public static void updateTimeZone()
    {
        if (renderer != null)
        {
            renderer.setTimeZone(TimeZone.getDefault());
        }
    }

    /**
     * Twelve-hour mode is the inverse of the system 24-hour setting. Does nothing while the
     * formatter is null.
     */
    public static void update24HourFormat(Context context)
    {
        if (renderer != null)
        {
            renderer.setTwelveHour(!DateFormat.is24HourFormat(context));
        }
    }
    
    public static void updateWidget(Context context, int id)
    {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        updateWidgets(context, appWidgetManager, new int[]{id});
    }
    
    /**
     * Because one formatter serves every widget, the locale and date pattern are both set for each
     * ID before rendering, so one widget's settings never carry into the next. A missing language
     * falls back to the default locale string, and a missing pattern falls back to
     * config_date_format_default.
     */
    private static void updateWidgets(
            Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds)
    {
        // Rebuilds the formatter when static state is empty, as after the process restarts or
        // after onDisabled.
        if (renderer == null)
        {
            initialize(context);
        }
        
        SharedPreferences config = PreferenceManager.getDefaultSharedPreferences(context);
        String defaultLanguageValue = Locale.getDefault().toString();
        String clockLanguageKey = "4x2" + context.getString(R.string.config_clock_language_key);
        String defaultDateFormatValue = context.getString(R.string.config_date_format_default);
        String dateFormatKey = "4x2" + context.getString(R.string.config_date_format_key);
        for (int appWidgetId : appWidgetIds)
        {
            // For widget 42 the key is "4x2" plus the language key plus "42".
            String languageValue = config.getString(clockLanguageKey + String.valueOf(appWidgetId), defaultLanguageValue);
            renderer.setLocale(ConfigActivity.parseLocale(languageValue));
            
            String dateFormatValue = config.getString(dateFormatKey + String.valueOf(appWidgetId), defaultDateFormatValue);
            renderer.setDatePattern(dateFormatValue);
            
            RemoteViews remoteViews = renderer.createRemoteViews(context,
                    R.layout.widget_large, LargeClockUpdateReceiver.class, LargeClockUpdateReceiver.UPDATE_ACTION, new Date());
            appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
        }
    }
    
    public static void updateAllWidgets(Context context)
    {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        ComponentName componentName = new ComponentName(context, LargeWidgetProvider.class);
        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(componentName);
        updateWidgets(context, appWidgetManager, appWidgetIds);
    }
    
    public static void scheduleUpdates(Context context)
    {
        AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        long currentTime = System.currentTimeMillis();
        // Rounds up to the next whole minute. At 125,000 ms, 125,000 % 60,000 is 5,000, so the
        // first alarm is at 180,000 ms and then roughly every minute. RTC does not wake the
        // device, and inexact repeating lets the system shift delivery.
        long nextMinute = currentTime - (currentTime % DateUtils.MINUTE_IN_MILLIS) + DateUtils.MINUTE_IN_MILLIS;
        alarmManager.setInexactRepeating(AlarmManager.RTC, nextMinute, DateUtils.MINUTE_IN_MILLIS, createUpdatePendingIntent(context));
    }
    
    public static void cancelUpdates(Context context)
    {
        AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        // Cancelling matches the scheduled alarm because createUpdatePendingIntent rebuilds an
        // equal PendingIntent with the same receiver and request code 0.
        alarmManager.cancel(createUpdatePendingIntent(context));
    }
    
    /**
     * Checks the parallel package and class arrays in order and gives the formatter the first pair
     * that resolves to an installed activity. Pairs that are not found are skipped, and if none
     * resolve, no extras are set. The formatter must be non-null, which holds because initialize
     * is the only caller.
     */
    private static void selectAlarmApp(Context context)
    {
        Resources resources = context.getResources();
        String[] alarmPackageNames = resources.getStringArray(R.array.alarm_package_names);
        String[] alarmClassNames = resources.getStringArray(R.array.alarm_class_names);
        PackageManager packageManager = context.getPackageManager();
        int availableIndex = -1;
        for (int i = 0, length = alarmPackageNames.length; i < length; ++i)
        {
            try
            {
                ComponentName alarmComponentName = new ComponentName(alarmPackageNames[i], alarmClassNames[i]);
                packageManager.getActivityInfo(alarmComponentName, PackageManager.GET_META_DATA);
                availableIndex = i;
                break;
            }
            catch (PackageManager.NameNotFoundException e)
            {
                // Ignore.
            }
        }
        if (availableIndex >= 0)
        {
            renderer.setExtras(alarmPackageNames[availableIndex], alarmClassNames[availableIndex]);
        }
    }
    
    /**
     * Builds a fresh formatter and applies the current time zone, the 12/24-hour setting, any
     * language stored under the prefixed key without a widget ID, and the alarm app. updateWidgets
     * still sets locale and pattern per widget.
     */
    private static void initialize(Context context)
    {
        renderer = new ClockFormatter(context);
        updateTimeZone();
        update24HourFormat(context);
        String clockLanguageKey = "4x2" + context.getString(R.string.config_clock_language_key);
        String languageValue = PreferenceManager.getDefaultSharedPreferences(context).getString(clockLanguageKey, null);
        if (languageValue != null)
        {
            renderer.setLocale(ConfigActivity.parseLocale(languageValue));
        }
        selectAlarmApp(context);
    }
    
    private static PendingIntent createUpdatePendingIntent(Context context)
    {
        return PendingIntent.getBroadcast(context, 0, new Intent(context, LargeClockUpdateReceiver.class), PendingIntent.FLAG_IMMUTABLE);
    }
    
    @Override
    public void onDeleted(Context context, int[] appWidgetIds)
    {
        // Removes only the deleted widgets' per-ID settings. commit writes them synchronously.
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        String clockLanguageKey = "4x2" + context.getString(R.string.config_clock_language_key);
        String dateFormatKey = "4x2" + context.getString(R.string.config_date_format_key);
        for (int appWidgetId : appWidgetIds)
        {
            editor.remove(clockLanguageKey + String.valueOf(appWidgetId));
            editor.remove(dateFormatKey + String.valueOf(appWidgetId));
        }
        editor.commit();
    }

    @Override
    public void onDisabled(Context context)
    {
        // Free resources.
        renderer = null;
        
        // Unschedule updates.
        cancelUpdates(context);
        
        // Unregister updater.
        PackageManager packageManager = context.getPackageManager();
        // Disabling the receiver stops it from handling further update broadcasts. DONT_KILL_APP
        // keeps the process running through the change.
        ComponentName componentName = new ComponentName(context, LargeClockUpdateReceiver.class);
        packageManager.setComponentEnabledSetting(componentName, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
        
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        String clockLanguageKey = "4x2" + context.getString(R.string.config_clock_language_key);
        String dateFormatKey = "4x2" + context.getString(R.string.config_date_format_key);
        // Prefix matching clears the language and date-format entries for every widget ID, plus
        // the prefixed keys without an ID. The removals take effect at the commit after the loop.
        for (Map.Entry<String, ?> entry : sharedPreferences.getAll().entrySet())
        {
            String entryKey = entry.getKey();
            if (entryKey.startsWith(clockLanguageKey))
            {
                editor.remove(entryKey);
            }
            else if (entryKey.startsWith(dateFormatKey))
            {
                editor.remove(entryKey);
            }
        }
        editor.commit();
    }

    /**
     * Runs when the first widget of this provider is placed. It enables the receiver before
     * scheduling the alarm, rebuilds the formatter even if one still exists, and renders all
     * widgets at once instead of waiting for the first alarm.
     */
    @Override
    public void onEnabled(Context context)
    {
        // Register updater.
        PackageManager packageManager = context.getPackageManager();
        ComponentName componentName = new ComponentName(context, LargeClockUpdateReceiver.class);
        packageManager.setComponentEnabledSetting(componentName, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
        
        // Schedule updates.
        scheduleUpdates(context);
        
        // Initialize per-run state.
        initialize(context);
        
        // Force update all widgets.
        updateAllWidgets(context);
    }
    
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds)
    {
        updateWidgets(context, appWidgetManager, appWidgetIds);
    }
    
    /**
     * Shared by the static methods and every provider instance. It is null before first use and
     * after onDisabled.
     */
    private static ClockFormatter renderer = null;
}
