/*
 * Checks that each information screen loads a bundled asset page with an h1 heading, and that the
 * legal and video lists start the right follow-up intents. The helper page builds a screen with an
 * optional intent and reads the URL its WebView last loaded. assertLocalPage turns that URL back
 * into an asset path and reads the file. clickEntry clicks one list row in a fragment found by its
 * tag and returns the activity the click asked to start.
 */
package com.pelvofen.mailapplib.activity;

import static com.pelvofen.mailapplib.activity.MainScreen.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.ListView;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.ListFragment;

import java.io.InputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.alerts.transfer.IdIds;
import app.launch.Ui;

@RunWith(RobolectricTestRunner.class)
public class InfoScreensTest {

    private static String page(Class<? extends Activity> screen, Intent intent) {
        Activity activity = Robolectric.buildActivity(screen, intent).setup().get();
        return shadowOf((WebView) activity.findViewById(IdIds.wbv)).getLastLoadedUrl();
    }

    private static void assertLocalPage(String url) throws Exception {
        try (InputStream page = app().getAssets().open(url.substring("file:///android_asset/".length()))) {
            assertTrue(url, new String(page.readAllBytes(), "UTF-8").contains("<h1>"));
        }
    }

    private static Intent clickEntry(Class<? extends FragmentActivity> screen, String tag, int entry) {
        FragmentActivity activity = Robolectric.buildActivity(screen).setup().get();
        ListView list = ((ListFragment) activity.getSupportFragmentManager().findFragmentByTag(tag)).getListView();
        // Header views take the first list positions, so with one header, entry 0 is clicked at
        // position 1.
        int position = entry + list.getHeaderViewsCount();
        list.performItemClick(list.getAdapter().getView(position, null, list), position, 0);
        // Pending work is drained before the started activity is read, so the click's effect has
        // had its turn.
        Ui.idle();
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void theInfoScreensShowTheirPages() throws Exception {
        // Every screen except WebActivity is built with no intent. WebActivity is given its page
        // through the url extra.
        String[] local = {page(FaqActivity.class, null), page(GuideActivity.class, null),
            page(ReleaseNotesActivity.class, null), page(PreviewActivity.class, null),
            page(GMailHelpActivity.class, null),
            page(WebActivity.class, new Intent().putExtra("url", "file:///android_asset/widget.html"))};
        for (String url : local) {
            assertLocalPage(url);
        }

        // The legal list is expected to have three entries, each opening WebActivity on a local
        // asset page that clickEntry's caller then checks.
        for (int entry = 0; entry < 3; entry++) {
            Intent legal = clickEntry(LegalActivity.class, "legal", entry);
            assertEquals(WebActivity.class.getName(), legal.getComponent().getClassName());
            assertLocalPage(legal.getStringExtra("url"));
        }
        // The first video entry must open an external ACTION_VIEW intent whose data holds a
        // youtube link, not a local page.
        Intent video = clickEntry(VideoActivity.class, "video", 0);
        assertEquals(Intent.ACTION_VIEW, video.getAction());
        assertTrue(video.getDataString().contains("youtube"));
    }
}
