/*
 * Provides the settings screen for the larger clock widget. It takes the widget ID from the
 * launching intent and creates a ClockFormatter that renders a preview into the activity's views.
 * It fills a language list from the app's asset locales and a date-format list from a pattern
 * resource adjusted to the device's date conventions. Preference changes arrive in
 * onSharedPreferenceChanged, which hands the new locale or pattern to the formatter and redraws
 * the preview. Saving, cancelling and the change log go to the Large listener classes, each given
 * this activity.
 */
package hk.evdazo.vClock;

import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@SuppressWarnings("deprecation")
public class LargeConfigActivity extends PreferenceActivity
        implements SharedPreferences.OnSharedPreferenceChangeListener
{
    /**
     * Remains INVALID_APPWIDGET_ID unless the intent extras carry a widget ID.
     */
    int widgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
    
    /**
     * Returns a {@link Locale} object created from the specified string. If no
     * string is specified, then returns the default {@link Locale} object.
     * 
     * @param localeString the language code, optionally followed by an
     *            underscore and the country code, optionally followed by
     *            another underscore and the variant code
     * @return the created {@link Locale} object
     */
    public static Locale parseLocale(String localeString)
    {
        Locale locale;
        if (localeString != null)
        {
            String language = null;
            String country = null;
            String variant = null;
    
            // Parts are taken from fixed positions for two-letter codes, without checking the
            // characters at indices 2 and 5. For example, "zh_TW" gives language "zh" and country
            // "TW", and a string of seven or more characters also gets everything from index 6 as
            // the variant.
            int length = localeString.length();
            if (length >= 2)
            {
                language = localeString.substring(0, 2);
            }
            if (length >= 5)
            {
                country = localeString.substring(3, 5);
            }
            if (length >= 7)
            {
                variant = localeString.substring(6);
            }
    
            // Lengths 3 and 4 give a locale with language only. A non-null string under two
            // characters long gets the default locale, just like null.
            if (language != null)
            {
                if (country != null)
                {
                    if (variant == null)
                    {
                        locale = new Locale(language, country);
                    }
                    else
                    {
                        locale = new Locale(language, country, variant);
                    }
                }
                else
                {
                    locale = new Locale(language);
                }
            }
            else
            {
                locale = Locale.getDefault();
            }
        }
        else
        {
            locale = Locale.getDefault();
        }
        return locale;
    }
    
    /**
     * Builds the language choices from asset locale strings exactly five characters long, such as
     * "en_GB". Each choice is labelled with that locale's own-language display name and stores the
     * raw string as its value.
     */
    private void loadLanguages()
    {
        // Get ordered list of two-dimensional locales.
        String[] locales = getAssets().getLocales();
        int length = locales.length;
        int[] twoDimLocaleIndices = new int[length];
        // After sorting, the kept indices are in alphabetical order of locale code, and only the
        // first lengthTwoDim slots of the index array are filled.
        Arrays.sort(locales);
        int lengthTwoDim = 0;
        for (int i = 0; i < length; ++i)
        {
            if (locales[i].length() == 5)
            {
                twoDimLocaleIndices[lengthTwoDim++] = i;
            }
        }
        
        // Create entries and entry values.
        String[] languageEntries = new String[lengthTwoDim];
        String[] languageEntryValues = new String[lengthTwoDim];
        for (int i = 0; i < lengthTwoDim; ++i)
        {
            String locale = locales[twoDimLocaleIndices[i]];
            Locale javaLocale = parseLocale(locale);
            languageEntries[i] = javaLocale.getDisplayName(javaLocale);
            languageEntryValues[i] = locale;
        }
        
        // Populate list view.
        ListPreference languageListPreference = (ListPreference)findPreference(this.getString(R.string.config_clock_language_key));
        languageListPreference.setEntries(languageEntries);
        languageListPreference.setEntryValues(languageEntryValues);
        // Marks the default locale string as selected. The change listener is not yet registered
        // at this point, so no preview update follows.
        languageListPreference.setValue(Locale.getDefault().toString());
    }
    
    /**
     * Replaces each entry label with today's date rendered by that entry's pattern through the
     * renderer, which must already exist. Does nothing when the preference has no entry values.
     */
    private void setFormattedEntries(ListPreference dateFormatListPreference)
    {
        CharSequence[] entryValues = dateFormatListPreference.getEntryValues();
        if (entryValues != null)
        {
            int length = entryValues.length;
            String[] dateFormatEntries = new String[length];
            Date now = new Date();
            for (int i = 0; i < length; ++i)
            {
                dateFormatEntries[i] = this.renderer.formatDate(entryValues[i].toString(), now);
            }
            dateFormatListPreference.setEntries(dateFormatEntries);
        }
    }
    
    /**
     * Rebuilds the date-format labels when the language changes, since the renderer's locale
     * shapes the sample dates.
     */
    private void refreshDateFormatEntries()
    {
        setFormattedEntries((ListPreference)findPreference(this.getString(R.string.config_date_format_key)));
    }
    
    /**
     * Loads the pattern array and replaces its final two items with device-order patterns, which
     * requires at least two items in the array.
     */
    private void loadDateFormats()
    {
        // Get raw date formats.
        String[] dateFormatEntryValues = getResources().getStringArray(R.array.date_format_patterns);
        
        // Extract locale date separator.
        Matcher separatorMatcher = Pattern.compile("[^\\w]").matcher(new SimpleDateFormat().toPattern());
        // Takes the first non-word character of the default SimpleDateFormat pattern as the
        // separator, for example "." from "dd.MM.yy HH:mm". It uses "/" when there is none.
        String localeDateSeparator = separatorMatcher.find() ? separatorMatcher.group() : "/";
        
        // Extract locale date order.
        char[] localeDateFormatOrder = DateFormat.getDateFormatOrder(this);

        // Build locale date order format into the last two entries.
        StringBuilder localeDateFormatBuilder = new StringBuilder();
        // Every order letter is doubled, the year letter is doubled twice, and a separator follows
        // each. For example, order y, M, d with "-" gives "yyyy-MM-dd-".
        for (char localeDateFormatOrderElement : localeDateFormatOrder)
        {
            localeDateFormatBuilder.append(localeDateFormatOrderElement).append(localeDateFormatOrderElement);
            if (localeDateFormatOrderElement == 'y')
            {
                localeDateFormatBuilder.append(localeDateFormatOrderElement).append(localeDateFormatOrderElement);
            }
            localeDateFormatBuilder.append(localeDateSeparator);
        }
        // Removes the last separator, so that example becomes "yyyy-MM-dd". The final item appends
        // ", EEE" to show the weekday.
        localeDateFormatBuilder.deleteCharAt(localeDateFormatBuilder.length() - 1);
        dateFormatEntryValues[dateFormatEntryValues.length - 2] = localeDateFormatBuilder.toString();
        dateFormatEntryValues[dateFormatEntryValues.length - 1] = localeDateFormatBuilder.toString() + ", EEE";
        
        // Populate list view.
        ListPreference dateFormatListPreference = (ListPreference)findPreference(this.getString(R.string.config_date_format_key));
        dateFormatListPreference.setEntryValues(dateFormatEntryValues);
        setFormattedEntries(dateFormatListPreference);
        // The first pattern is selected again every time the screen is built.
        dateFormatListPreference.setValue(dateFormatEntryValues[0]);
    }

    /**
     * With RESULT_CANCELED set first, closing the screen without a later setResult tells the
     * widget host the configuration was cancelled.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Create basic activity.
        super.onCreate(savedInstanceState);

        // Set default result;
        this.setResult(RESULT_CANCELED);
        
        // Get widget ID.
        Bundle extras = getIntent().getExtras();
        if (extras != null)
        {
            this.widgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        }
        
        // Create layout.
        this.setContentView(R.layout.config);
        // The renderer must exist before loadDateFormats runs, because it formats the sample
        // dates.
        this.renderer = new ClockFormatter(this);
        this.renderer.updateActivityViews(this, new Date());
        
        // Create preference items.
        this.addPreferencesFromResource(R.xml.config_items);
        // These loaders look up preferences by key, so they follow addPreferencesFromResource.
        this.loadLanguages();
        this.loadDateFormats();
        this.findPreference(this.getString(R.string.config_change_log_key))
                .setOnPreferenceClickListener(new LargeChangeLogClickListener(this));
        
        // Set button click listeners.
        this.findViewById(R.id.okButton).setOnClickListener(new SaveLargeConfigClickListener(this));
        // Registration for change events comes after the lists are filled, so the values they
        // preselect do not redraw the preview.
        this.findViewById(R.id.cancelButton).setOnClickListener(new CancelLargeConfigClickListener(this));
        
        // Register for change events.
        PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(this);
        
        // Show upgrade dialog.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR2)
        {
            // Shown on each onCreate when the API level is above HONEYCOMB_MR2. The store button's
            // listener is handed the builder, and the later button just closes the prompt.
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
            dialogBuilder.setTitle(R.string.upgrade_title);
            dialogBuilder.setMessage(R.string.upgrade_message);
            dialogBuilder.setPositiveButton(R.string.play_store, new UpgradeLargeConfigClickListener(this, dialogBuilder));
            dialogBuilder.setNegativeButton(R.string.later, null);
            dialogBuilder.create().show();
        }
    }
    
    /**
     * Removes the listener from the same default preferences it was added to in onCreate, so
     * change callbacks stop once the activity is gone.
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        
        // Unregister from change events.
        PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
    }
    
    // Changes language or date format.
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
    {
        // Changes under any other key leave the renderer and preview alone.
        if (key.equals(this.getString(R.string.config_clock_language_key)))
        {
            // Change language.
            String language = sharedPreferences.getString(key, null);
            // When the value reads as null, for instance after removal, the locale is kept but the
            // preview is still redrawn.
            if (language != null)
            {
                this.renderer.setLocale(parseLocale(language));
                // The sample-date labels are regenerated to match the new locale.
                this.refreshDateFormatEntries();
            }
            
            // Render time.
            this.renderer.updateActivityViews(this, new Date());
        }
        else if (key.equals(this.getString(R.string.config_date_format_key)))
        {
            // Change format.
            String dateFormat = sharedPreferences.getString(key, null);
            if (dateFormat != null)
            {
                this.renderer.setDatePattern(dateFormat);
            }
            
            // Render time.
            this.renderer.updateActivityViews(this, new Date());
        }
    }
    
    /**
     * Assigned in onCreate. Both the label builder and the change callback depend on it.
     */
    private ClockFormatter renderer = null;
}
