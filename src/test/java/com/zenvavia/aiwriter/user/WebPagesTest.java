/*
 * Robolectric tests of the two web pages. Each page's static start method is called from a plain
 * activity, and the intent that the shadow records is used to build the page. Each page must show
 * its title and load its address. On the video page, back from the key or from onBackPressed must
 * go back in the web history.
 */
package com.zenvavia.aiwriter.user;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.TextView;

import com.zenvavia.aiwriter.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The agreement, help and video pages. */
@RunWith(RobolectricTestRunner.class)
public class WebPagesTest {

    /**
     * JUnit makes a new test instance for each test, so each test gets its own launching activity.
     */
    private final Activity from = Robolectric.buildActivity(Activity.class).setup().get();

    /**
     * The intent comes from the page's own start method, so the extras it writes are what the page
     * is built from.
     */
    private Intent started(Runnable start) {
        start.run();
        return shadowOf(from).getNextStartedActivity();
    }

    @Test
    public void aPageOpensWithItsTitleAndLoadsItsAddress() {
        Intent intent = started(() -> CommonWebviewActivity.start(from, "https://help.test/page.html", "Help"));
        CommonWebviewActivity page = Robolectric.buildActivity(CommonWebviewActivity.class, intent).setup().get();
        assertEquals("Help", ((TextView) page.findViewById(R.id.tv_title)).getText().toString());
        assertEquals("https://help.test/page.html", shadowOf((WebView) page.findViewById(R.id.h5_webview)).getLastLoadedUrl());
    }

    @Test
    public void aVideoPageOpensWithItsTitleAndLoadsItsAddress() {
        Intent intent = started(() -> VideoWebViewActivity.start(from, "https://help.test/video.html", "Videos"));
        VideoWebViewActivity page = Robolectric.buildActivity(VideoWebViewActivity.class, intent).setup().get();
        assertEquals("Videos", ((TextView) page.findViewById(R.id.tv_title)).getText().toString());
        assertEquals("https://help.test/video.html", shadowOf((WebView) page.findViewById(R.id.h5_video_webview)).getLastLoadedUrl());

        // back, from the toolbar or the key, returns to the page before
        WebView web = page.findViewById(R.id.h5_video_webview);
        // Two history entries are added, so one back step must land on the first address.
        shadowOf(web).pushEntryToHistory("https://help.test/video.html");
        shadowOf(web).pushEntryToHistory("https://help.test/second.html");
        page.onBackPressed();
        assertEquals("https://help.test/video.html", web.getUrl());
        // The second entry is added again so that the back key has a page to return from.
        shadowOf(web).pushEntryToHistory("https://help.test/second.html");
        page.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals("https://help.test/video.html", web.getUrl());
    }
}
