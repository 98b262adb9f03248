/*
 * Opens the About section from the start screen's drawer under Robolectric, then presses each of
 * its buttons. Legal, privacy and terms must each start an activity whose web view loaded a
 * bundled page with the expected heading, and feedback must show an alert dialog.
 */
package com.prilarex.cards.app.about;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.google.common.io.ByteStreams;
import com.prilarex.cards.R;
import com.prilarex.cards.app.legal.LegalActivity;
import com.prilarex.cards.app.privacy.PrivacyActivity;
import com.prilarex.cards.app.start.StartActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class AboutFragmentTest
{
    /**
     * The drawer's About item shows the about page, whose legal, privacy and terms buttons open
     * the bundled pages, and whose feedback button asks for feedback.
     */
    @Test
    public void aboutFromTheDrawerShowsTheLegalAndPrivacyPages() throws IOException
    {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Activity start = Robolectric.buildActivity(StartActivity.class, launch).setup().get();
        DrawerLayout drawer = start.findViewById(R.id.start_drawer_layout);
        drawer.openDrawer(GravityCompat.START);
        // Runs the drawer's opening and any posted work before its items are searched.
        shadowOf(Looper.getMainLooper()).idle();
        // The item is found by its label, so changing that text breaks this step.
        findText(drawer, "About").performClick();
        // Idling lets the fragment transaction commit, so the container holds the About fragment.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("About", start.getTitle().toString());
        View about = start.getFragmentManager().findFragmentById(R.id.start_section_container).getView();
        // Only the leading v is checked, so the test passes with whatever version the build
        // carries.
        assertTrue(((TextView) about.findViewById(R.id.textview_version)).getText().toString().startsWith("v"));

        about.findViewById(R.id.about_legal_button).performClick();
        // Each click leaves one intent queued on the start activity and open consumes it, so
        // clicks and opens must stay paired in this order.
        Activity legal = open(shadowOf(start).getNextStartedActivity(), LegalActivity.class);
        assertEquals("Legal notices", legal.getTitle().toString());
        assertPage(legal, "Licence agreement");

        about.findViewById(R.id.about_privacy_button).performClick();
        assertPage(open(shadowOf(start).getNextStartedActivity(), PrivacyActivity.class), "Privacy policy");

        about.findViewById(R.id.about_terms_button).performClick();
        // Terms opens PrivacyActivity, not LegalActivity, with the same title as the licence page.
        Activity terms = open(shadowOf(start).getNextStartedActivity(), PrivacyActivity.class);
        assertEquals("Licence agreement", terms.getTitle().toString());
        assertPage(terms, "Licence agreement");

        about.findViewById(R.id.about_feedback_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Takes the most recently shown dialog, so the cast relies on feedback showing an
        // AlertDialog.
        AlertDialog feedback = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(feedback.isShowing());
        assertEquals("Feedback", shadowOf(feedback).getTitle().toString());
        assertEquals("Send feedback", feedback.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
    }

    private static Activity open(Intent intent, Class<? extends Activity> type)
    {
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // setup runs the full lifecycle, so the activity has already asked its web view to load
        // the page.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** The page's web view loaded a bundled asset that holds the heading. */
    private static void assertPage(Activity activity, String heading) throws IOException
    {
        // The legal and privacy pages are both looked up under the same web view id.
        WebView webView = activity.findViewById(R.id.webview_privacy);
        // The shadow records loaded URLs without rendering them, so the asset is opened and
        // checked directly.
        String url = shadowOf(webView).getLastLoadedUrl();
        String prefix = "file:///android_asset/";
        assertTrue(url, url.startsWith(prefix));
        // Stripping the prefix leaves the path relative to the assets root, which is what
        // AssetManager.open takes.
        try (InputStream page = activity.getAssets().open(url.substring(prefix.length()))) {
            String html = new String(ByteStreams.toByteArray(page), StandardCharsets.UTF_8);
            assertTrue(html, html.contains("<h3>" + heading + "</h3>"));
        }
    }

    private static View findText(View view, String text)
    {
        // Unlike StandInDevice.findText, this ignores visibility, so a label in a closed drawer
        // can match too.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString()))
            return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null)
                    return found;
            }
        return null;
    }
}
