/*
 * Listens for a dialog button and sends the user to the app's store listing. It first tries a
 * market: URI. If no activity handles that, it retries with the web address of the same listing.
 * If that also fails, it reuses the supplied dialog builder to show a message with the address as
 * a tappable link.
 */
package hk.evdazo.vClock;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.widget.TextView;

class UpgradeConfigClickListener implements DialogInterface.OnClickListener {
    final ConfigActivity activity;
    private final AlertDialog.Builder builder;

    UpgradeConfigClickListener(ConfigActivity activity, AlertDialog.Builder builder) {
        this.activity = activity;
        this.builder = builder;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        Intent intent = new Intent(Intent.ACTION_VIEW,
                Uri.parse("market://details?id=hk.evdazo.vzclock"));
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException anfe) {
            // This runs when nothing on the device handles market: URIs, since a browser can open
            // the same listing over http.
            intent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("http://play.google.com/store/apps/details"
                            + "?id=hk.evdazo.vzclock"));

            try {
                activity.startActivity(intent);
            } catch (ActivityNotFoundException anfe2) {
                // This is the last resort when neither intent resolves: the web address fills the
                // placeholder in the fallback message string.
                SpannableString text = new SpannableString(
                        String.format(activity.getString(
                                R.string.upgrade_message_fallback),
                                "http://play.google.com/store/apps/details"
                                + "?id=hk.evdazo.vzclock"));
                Linkify.addLinks(text, Linkify.WEB_URLS);

                builder.setTitle(R.string.upgrade_title);
                builder.setMessage(text);
                builder.setPositiveButton(android.R.string.ok, null);
                // Clears any negative button on the reused builder, so the fallback dialog offers
                // only OK.
                builder.setNegativeButton(null, null);

                AlertDialog altDialog = builder.create();
                altDialog.show();

                // The message view is found after show(), and LinkMovementMethod makes the
                // linkified span respond to taps; without it the link would show but not open.
                TextView tv = (TextView) altDialog.findViewById(
                        android.R.id.message);
                tv.setMovementMethod(LinkMovementMethod.getInstance());
            }
        }
    }
}
