package hk.evdazo.vClock;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * This class handles the job of formatting the date/time both in the widgets and in the
 * config activity.
 */
public class ClockFormatter {
    private Locale locale = Locale.getDefault();
    private TimeZone timeZone = TimeZone.getDefault();
    private boolean twelveHour;
    private SimpleDateFormat dateFormat = null;
    private String alarmPackageName = null, alarmClassName = null;
    /**
     * These starting patterns are replaced by setTwelveHour in the constructor.
     */
    private SimpleDateFormat timeFormat = new SimpleDateFormat("hh:mm", locale);
    private SimpleDateFormat amPmFormat = new SimpleDateFormat("aa", locale);

    public ClockFormatter(Context context) {
        // The 12 or 24 hour choice follows the system setting at the time of construction.
        setTwelveHour(!DateFormat.is24HourFormat(context));
        dateFormat = new SimpleDateFormat(
                context.getString(R.string.config_date_format_default), locale
        );
        dateFormat.setTimeZone(timeZone);
        timeFormat.setTimeZone(timeZone);
        amPmFormat.setTimeZone(timeZone);
    }

    /**
     * Creates and returns RemoteViews representing the graphics for the specified date.
     *
     * @param context The app context (used to retrieve packagename and handle intent).
     * @param layout The resource id of the layout.
     * @param providerClass The provider class that receives the click broadcast.
     * @param action The action to trigger when the widget is tapped.
     * @param date The date to format.
     * @return A RemoteViews instance that can be used directly or handed to AppWidgetManager.
     */
    public RemoteViews createRemoteViews(Context context, int layout, Class providerClass,
                                         String action, Date date) {
        RemoteViews views = new RemoteViews(context.getPackageName(), layout);
        views.setTextViewText(R.id.timeView, timeFormat.format(date));
        views.setTextViewText(R.id.dateView, dateFormat.format(date));

        // Only 12 hour mode shows the AM/PM view. Otherwise the view is GONE, so it takes up no
        // space.
        if (twelveHour) {
            views.setTextViewText(R.id.amPmView, amPmFormat.format(date));
            views.setViewVisibility(R.id.amPmView, View.VISIBLE);
        } else {
            views.setViewVisibility(R.id.amPmView, View.GONE);
        }

        Intent intent = new Intent(context, providerClass);
        intent.setAction(action);
        // Both extras go in as one String array keyed by the package name, and only when both are
        // set.
        if (alarmPackageName != null && alarmClassName != null) {
            intent.putExtra(context.getPackageName(), new String[]{alarmPackageName, alarmClassName});
        }
        // The extras can change between calls, so the existing PendingIntent takes the new ones.
        views.setOnClickPendingIntent(R.id.widgetLayout, PendingIntent.getBroadcast(
                context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        ));
        return views;
    }

    public String formatDate(String datePattern, Date date) {
        // This works on a clone, so the pattern used by both view methods is left unchanged.
        SimpleDateFormat dateFormat = (SimpleDateFormat) this.dateFormat.clone();
        dateFormat.applyPattern(datePattern);
        return dateFormat.format(date);
    }

    public void updateActivityViews(Activity activity, Date date) {
        ((TextView) activity.findViewById(R.id.timeView)).setText(timeFormat.format(date));
        ((TextView) activity.findViewById(R.id.dateView)).setText(dateFormat.format(date));

        TextView amPmView = (TextView) activity.findViewById(R.id.amPmView);
        if (twelveHour) {
            amPmView.setText(amPmFormat.format(date));
            amPmView.setVisibility(View.VISIBLE);
        } else {
            amPmView.setVisibility(View.GONE);
        }
    }

    /**
     * The new pattern takes effect in both createRemoteViews and updateActivityViews.
     */
    public void setDatePattern(String pattern) {
        dateFormat.applyPattern(pattern);
    }

    /**
     * Sets two strings that are attached to the widget's click intent, keyed by the
     * package name. They are only attached when both are non-null.
     *
     * @param alarmPackageName The package of the alarm clock app.
     * @param alarmClassName The activity class of the alarm clock app.
     */
    public void setExtras(String alarmPackageName, String alarmClassName) {
        this.alarmPackageName = alarmPackageName;
        this.alarmClassName = alarmClassName;
    }

    public void setLocale(Locale locale) {
        this.locale = locale;
        // Each format keeps its current pattern and time zone, and only the locale changes.
        timeFormat = new SimpleDateFormat(timeFormat.toPattern(), locale);
        amPmFormat = new SimpleDateFormat(amPmFormat.toPattern(), locale);
        dateFormat = new SimpleDateFormat(dateFormat.toPattern(), locale);
        setTimeZone(timeZone);
    }

    public void setTimeZone(TimeZone timeZone) {
        this.timeZone = timeZone;
        timeFormat.setTimeZone(timeZone);
        amPmFormat.setTimeZone(timeZone);
        dateFormat.setTimeZone(timeZone);
    }

    /**
     * In 24 hour mode the AM/PM pattern is empty, so it formats to an empty string and both view
     * methods hide its view.
     */
    public void setTwelveHour(boolean twelveHour) {
        this.twelveHour = twelveHour;
        if (twelveHour) {
            // "hh" counts hours 01 to 12, and the separate AM/PM view tells morning from
            // afternoon.
            timeFormat.applyPattern("hh:mm");
            amPmFormat.applyPattern("aa");
        } else {
            // "HH" counts hours 00 to 23, so 2 PM shows as "14:00".
            timeFormat.applyPattern("HH:mm");
            amPmFormat.applyPattern("");
        }
    }
}
