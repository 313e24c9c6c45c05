/*
 * Robolectric tests of the configuration screens, each opened with a widget id extra. The small
 * screen saves every setting under its key plus the widget id, and the large screen puts 4x2 in
 * front of that. OK redraws the host's widget and returns RESULT_OK, while Cancel returns
 * RESULT_CANCELED. The tests also check that the preference list opens the change log and about
 * screen, and that the upgrade dialog falls back from the store link to the web link to showing
 * the link as text. They also check parseLocale. All fields read from the one Robolectric
 * application, so settings and widgets written in a test are visible to the code under test.
 */
package hk.evdazo.vClock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ConfigTest
{
    private static final String MARKET_URL = "market://details?id=hk.evdazo.vzclock";
    private static final String WEB_URL = "http://play.google.com/store/apps/details?id=hk.evdazo.vzclock";
    private final Application context = RuntimeEnvironment.getApplication();
    private final ShadowAppWidgetManager host = shadowOf(AppWidgetManager.getInstance(context));
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    /**
     * Base keys from resources; the saved keys append the widget id to them, and the large screen
     * also puts 4x2 in front.
     */
    private final String languageKey = context.getString(R.string.config_clock_language_key);
    private final String dateKey = context.getString(R.string.config_date_format_key);

    @Test
    public void smallConfigPreviewsListsAndSavesTheWidgetsKeys()
    {
        // A real widget id is needed so that OK has a widget on the host to redraw.
        int id = host.createWidget(WidgetProvider.class, R.layout.widget);
        ConfigActivity activity = open(ConfigActivity.class, id);
        // Before any change, the preview shows the default date pattern in the default locale.
        WidgetTest.assertNow(context.getString(R.string.config_date_format_default), Locale.getDefault(), activity.getWindow().getDecorView(), R.id.dateView);

        ListPreference language = (ListPreference) activity.findPreference(languageKey);
        // Finds the entry by its value, so the test does not depend on the order of the list.
        int german = Arrays.asList(language.getEntryValues()).indexOf("de-DE");
        assertEquals("Deutsch (Deutschland)", language.getEntries()[german]);
        // Choosing German also relabels the date format list, which the assertions below rely on.
        language.setValue("de-DE");
        ListPreference dateFormat = (ListPreference) activity.findPreference(dateKey);
        CharSequence[] patterns = dateFormat.getEntryValues();
        // The last two follow the locale's date order and separator, M/d/y for en_US.
        assertEquals("MM/dd/yyyy", patterns[patterns.length - 2]);
        assertEquals("MM/dd/yyyy, EEE", patterns[patterns.length - 1]);
        // Labels are rendered in the chosen language.
        assertEquals(new SimpleDateFormat(patterns[0].toString(), Locale.GERMANY).format(new Date()),
                dateFormat.getEntries()[0].toString());
        dateFormat.setValue("yyyy-MM-dd");
        // The preview follows the new value at once, before OK is pressed.
        WidgetTest.assertNow("yyyy-MM-dd", Locale.GERMANY, activity.getWindow().getDecorView(), R.id.dateView);

        // OK stores each setting as its key plus the id, redraws the widget and returns RESULT_OK
        // with the id, as the next lines check.
        activity.findViewById(R.id.okButton).performClick();
        assertEquals("de-DE", prefs.getString(languageKey + id, null));
        assertEquals("yyyy-MM-dd", prefs.getString(dateKey + id, null));
        WidgetTest.assertNow("yyyy-MM-dd", Locale.GERMANY, host.getViewFor(id), R.id.dateView);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(id, shadowOf(activity).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));

        ConfigActivity cancelled = open(ConfigActivity.class, id);
        cancelled.findViewById(R.id.cancelButton).performClick();
        assertTrue(cancelled.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(cancelled).getResultCode());
    }

    @Test
    public void largeConfigSavesPrefixedKeys()
    {
        int id = host.createWidget(LargeWidgetProvider.class, R.layout.widget_large);
        LargeConfigActivity activity = open(LargeConfigActivity.class, id);
        ((ListPreference) activity.findPreference(dateKey)).setValue("yyyy-MM-dd");
        activity.findViewById(R.id.okButton).performClick();
        // For an id of 5 the large screen writes 4x2, then the date key, then 5, and never the
        // bare date key plus 5.
        assertEquals("yyyy-MM-dd", prefs.getString("4x2" + dateKey + id, null));
        assertFalse(prefs.contains(dateKey + id));
        // No language was chosen, so the date is expected in the default locale.
        WidgetTest.assertNow("yyyy-MM-dd", Locale.getDefault(), host.getViewFor(id), R.id.dateView);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());

        LargeConfigActivity cancelled = open(LargeConfigActivity.class, id);
        cancelled.findViewById(R.id.cancelButton).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(cancelled).getResultCode());
    }

    @Test
    public void changeLogOpensFromBothConfigScreens()
    {
        for (Class<? extends PreferenceActivity> config : Arrays.asList(ConfigActivity.class, LargeConfigActivity.class))
        {
            // Widget id 1 is passed without a widget being created; positions 2 and 3 of the
            // preference list are the change log and about items.
            clickItem(open(config, 1), 2);
            ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
            assertEquals(context.getString(R.string.config_change_log_title), dialog.getTitle());
            assertEquals(context.getString(R.string.about_change_log_details), dialog.getMessage());
        }
    }

    @Test
    public void aboutOpensFromTheConfigListWithNameAndVersion()
    {
        Intent about = shadowOf(clickItem(open(ConfigActivity.class, 1), 3)).getNextStartedActivity();
        assertEquals(AboutActivity.class.getName(), about.getComponent().getClassName());
        AboutActivity activity = Robolectric.buildActivity(AboutActivity.class, about).setup().get();
        // These literals tie the test to the app's name and version resources.
        assertEquals("About Clock Widgets", activity.getTitle());
        assertEquals("Clock Widgets 1.0", ((TextView) activity.findViewById(R.id.appNameTextView)).getText());
    }

    @Test
    public void upgradeOpensStoreThenWebThenShowsTheLink()
    {
        // From here on, starting an activity that nothing resolves throws, so each link attempt
        // can fail.
        shadowOf(context).checkActivities(true);
        // Nothing can open either link: a dialog shows the web link.
        ConfigActivity activity = open(ConfigActivity.class, 1);
        // Opening a configuration screen shows the upgrade dialog, and its positive button tries
        // the links in turn.
        click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().endsWith(WEB_URL));

        // A browser opens the web link.
        addViewer(WEB_URL);
        // The large screen shows the same dialog with the same fallback.
        LargeConfigActivity large = open(LargeConfigActivity.class, 1);
        click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(WEB_URL, shadowOf(large).getNextStartedActivity().getDataString());

        // The store app comes first.
        addViewer(MARKET_URL);
        activity = open(ConfigActivity.class, 1);
        click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(MARKET_URL, shadowOf(activity).getNextStartedActivity().getDataString());

        // The negative button only closes the dialog and starts nothing.
        activity = open(ConfigActivity.class, 1);
        AlertDialog later = ShadowAlertDialog.getLatestAlertDialog();
        click(later, DialogInterface.BUTTON_NEGATIVE);
        assertFalse(later.isShowing());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void parseLocaleReadsPartsByPosition()
    {
        // Parts split on underscore or hyphen are read as language, country and variant. A
        // one-letter second part yields no country, and a single letter or null falls back to the
        // default locale.
        assertEquals(new Locale("en", "US", "POSIX"), ConfigActivity.parseLocale("en_US_POSIX"));
        assertEquals(new Locale("en", "US"), ConfigActivity.parseLocale("en-US"));
        assertEquals(new Locale("zh"), ConfigActivity.parseLocale("zh_T"));
        assertEquals(Locale.getDefault(), ConfigActivity.parseLocale("x"));
        assertEquals(Locale.getDefault(), ConfigActivity.parseLocale(null));
    }

    /**
     * Takes the activity through create, start and resume, with the widget id extra that the
     * configuration screens read.
     */
    private static <T extends Activity> T open(Class<T> config, int widgetId)
    {
        Intent intent = new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        return Robolectric.buildActivity(config, intent).setup().get();
    }

    private static Activity clickItem(PreferenceActivity activity, int position)
    {
        // Runs pending main-thread work first, so the preference list is in place before the
        // click.
        ShadowLooper.idleMainLooper();
        ListView list = activity.getListView();
        // A null view is enough here; the position also serves as the row id.
        list.performItemClick(null, position, position);
        return activity;
    }

    private static void click(AlertDialog dialog, int button)
    {
        // Idling afterwards lets whatever the click posted, such as another dialog or an activity
        // start, happen before the assertions.
        dialog.getButton(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    private void addViewer(String url)
    {
        ResolveInfo viewer = new ResolveInfo();
        viewer.activityInfo = new ActivityInfo();
        viewer.activityInfo.packageName = "viewer";
        viewer.activityInfo.name = "viewer.View";
        shadowOf(context.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(url)), viewer);
    }
}
