/*
 * Shows the about screen. The title joins the about-title string with the app name, and the name
 * view shows that name followed by the installed version name when the package lookup succeeds.
 */
package hk.evdazo.vClock;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

public class AboutActivity extends Activity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        String appName = this.getString(R.string.app_name);
        this.setTitle(this.getString(R.string.config_about_title) + ' ' + appName);
        this.setContentView(R.layout.about);

        PackageInfo packageInfo = null;
        try
        {
            packageInfo = this.getPackageManager().getPackageInfo(this.getPackageName(), 0);
        }
        catch (PackageManager.NameNotFoundException e)
        {
            // Ignore.
        }
        // If the lookup throws, packageInfo stays null and the name is shown without a version.
        if (packageInfo != null)
        {
            appName += ' ' + packageInfo.versionName;
        }
        ((TextView)this.findViewById(R.id.appNameTextView)).setText(appName);
    }
}
