/*
 * Keeps this provider's clock widgets up to date. A single static ClockFormatter, created on first
 * need, is given each widget's saved locale and date pattern and then builds the RemoteViews
 * pushed to that widget. Per-widget settings are stored in default shared preferences under the
 * setting key followed by the widget ID. onEnabled turns on ClockUpdateReceiver and starts a
 * repeating minute alarm aimed at it, and onDisabled stops the alarm, turns the receiver off,
 * discards the formatter and removes the stored settings.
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

public class WidgetProvider extends AppWidgetProvider
{
    /**
     * Has no effect until the formatter exists. initialize applies it once the formatter is built.
     */
    public static void updateTimeZone()
    {
        if (renderer != null)
        {
            renderer.setTimeZone(TimeZone.getDefault());
        }
    }

    /**
     * Sets twelve-hour display to the opposite of the system 24-hour preference, and is skipped
     * while the formatter is null.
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
     * The shared formatter gets both the locale and the pattern anew for every widget ID, so
     * settings never leak from one widget to the next. Unset values fall back to the default
     * locale string and to config_date_format_default.
     */
    private static void updateWidgets(
            Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds)
    {
        // Creates the formatter on demand, covering a restarted process or a call after
        // onDisabled.
        if (renderer == null)
        {
            initialize(context);
        }
        
        SharedPreferences config = PreferenceManager.getDefaultSharedPreferences(context);
        String defaultLanguageValue = Locale.getDefault().toString();
        String clockLanguageKey = context.getString(R.string.config_clock_language_key);
        String defaultDateFormatValue = context.getString(R.string.config_date_format_default);
        String dateFormatKey = context.getString(R.string.config_date_format_key);
        for (int appWidgetId : appWidgetIds)
        {
            // For widget 7 the key is the language key followed by "7".
            String languageValue = config.getString(clockLanguageKey + String.valueOf(appWidgetId), defaultLanguageValue);
            renderer.setLocale(ConfigActivity.parseLocale(languageValue));
            
            String dateFormatValue = config.getString(dateFormatKey + String.valueOf(appWidgetId), defaultDateFormatValue);
            renderer.setDatePattern(dateFormatValue);
            
            RemoteViews remoteViews = renderer.createRemoteViews(context,
                    R.layout.widget, ClockUpdateReceiver.class, ClockUpdateReceiver.UPDATE_ACTION, new Date());
            appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
        }
    }
    
    public static void updateAllWidgets(Context context)
    {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        ComponentName componentName = new ComponentName(context, WidgetProvider.class);
        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(componentName);
        updateWidgets(context, appWidgetManager, appWidgetIds);
    }
    
    public static void scheduleUpdates(Context context)
    {
        AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        long currentTime = System.currentTimeMillis();
        // Aligns the first alarm to the coming minute boundary. At 90,000 ms the remainder is
        // 30,000, so the alarm starts at 120,000 ms and repeats about every 60,000 ms. RTC alarms
        // do not wake the device.
        long nextMinute = currentTime - (currentTime % DateUtils.MINUTE_IN_MILLIS) + DateUtils.MINUTE_IN_MILLIS;
        alarmManager.setInexactRepeating(AlarmManager.RTC, nextMinute, DateUtils.MINUTE_IN_MILLIS, createUpdatePendingIntent(context));
    }
    
    public static void cancelUpdates(Context context)
    {
        AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        // The cancel succeeds because an equal PendingIntent, with the same receiver and request
        // code 0, is rebuilt here.
        alarmManager.cancel(createUpdatePendingIntent(context));
    }
    
    /**
     * Picks the first package and class pair, in array order, that resolves to an installed
     * activity and passes it to the formatter. It leaves the extras unset when no pair resolves.
     * It is reached only from initialize, after the formatter exists.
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
     * Starts a new formatter with the current time zone and hour mode, a language saved under the
     * key without a widget ID if any, and the chosen alarm app. Per-widget values are applied
     * later in updateWidgets.
     */
    private static void initialize(Context context)
    {
        renderer = new ClockFormatter(context);
        updateTimeZone();
        update24HourFormat(context);
        String languageValue = PreferenceManager.getDefaultSharedPreferences(context)
                .getString(context.getString(R.string.config_clock_language_key), null);
        if (languageValue != null)
        {
            renderer.setLocale(ConfigActivity.parseLocale(languageValue));
        }
        selectAlarmApp(context);
    }
    
    private static PendingIntent createUpdatePendingIntent(Context context)
    {
        // The explicit receiver and fixed request code make every call produce a PendingIntent
        // equal to the scheduled one.
        Intent intent = new Intent(context, ClockUpdateReceiver.class);
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
    }
    
    @Override
    public void onDeleted(Context context, int[] appWidgetIds)
    {
        // Only the settings of the removed widget IDs are deleted, and commit writes them
        // synchronously.
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        String clockLanguageKey = context.getString(R.string.config_clock_language_key);
        String dateFormatKey = context.getString(R.string.config_date_format_key);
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
        // With the receiver disabled, later update broadcasts are not handled. DONT_KILL_APP
        // avoids stopping the app.
        ComponentName componentName = new ComponentName(context, ClockUpdateReceiver.class);
        packageManager.setComponentEnabledSetting(componentName, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
        
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        String clockLanguageKey = context.getString(R.string.config_clock_language_key);
        String dateFormatKey = context.getString(R.string.config_date_format_key);
        // Keys starting with either setting key are removed, which covers every widget ID and the
        // key without an ID. The removals are written by the commit after the loop.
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
     * Called when the first widget of this provider appears. It enables the receiver ahead of the
     * alarm, recreates the formatter even if one remains, and draws all widgets immediately
     * instead of waiting a minute.
     */
    @Override
    public void onEnabled(Context context)
    {
        // Register updater.
        PackageManager packageManager = context.getPackageManager();
        ComponentName componentName = new ComponentName(context, ClockUpdateReceiver.class);
        packageManager.setComponentEnabledSetting(componentName, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
        
        // Schedule updates.
        scheduleUpdates(context);
        
        // Initialize per-run state.
        initialize(context);
        
        // Force update all widgets.
        updateAllWidgets(context);
    }
    
    /**
     * Passes the host's refresh request for the given IDs to updateWidgets.
     */
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds)
    {
        updateWidgets(context, appWidgetManager, appWidgetIds);
    }
    
    /**
     * Shared by every instance and static method. It is null until first use and again after
     * onDisabled.
     */
    private static ClockFormatter renderer = null;
}
