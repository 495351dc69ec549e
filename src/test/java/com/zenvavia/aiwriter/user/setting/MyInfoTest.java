/*
 * Drives the signed-in home screen and the screens behind it under Robolectric: the tab host and
 * the my-info activity in its third tab, the language picker, and signing out from the settings
 * screen. Each test first signs in or seeds preferences, then builds the activity through its
 * lifecycle with setup(). It then clicks views as a user would and checks the next started
 * activity, the stored preference or the emptied database tables.
 */
package com.zenvavia.aiwriter.user.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import com.zenvavia.aiwriter.LoginActivity;
import com.zenvavia.aiwriter.R;
import com.zenvavia.aiwriter.StandInServerTest;
import com.zenvavia.aiwriter.activity.BottomBarActivity;
import com.zenvavia.aiwriter.activity.NoteListActivity;
import com.zenvavia.aiwriter.activity.StoreActivity;
import com.zenvavia.aiwriter.model.jbean.AuthenticateInfo;
import com.zenvavia.aiwriter.room.bean.NoteEntity;
import com.zenvavia.aiwriter.user.CommonWebviewActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The home tabs, my info, the language and signing out. */
@RunWith(RobolectricTestRunner.class)
public class MyInfoTest extends StandInServerTest {

    @Test
    public void homeHasThreeTabsAndMyInfoShowsTheUserAndItsRows() {
        // The user is signed in before the home screen is built so the my-info tab has someone to
        // show, and the returned info is kept to match its id against the text on screen.
        AuthenticateInfo info = signIn("13800000071");
        // setup() runs the activity through create, start, resume and visible, so the tab host and
        // its embedded tab activities exist before they are inspected.
        BottomBarActivity home = Robolectric.buildActivity(BottomBarActivity.class).setup().get();
        TabHost tabs = home.getTabHost();
        assertEquals(3, tabs.getTabWidget().getTabCount());
        // The first tab is current on start, so its activity is looked up directly by the tag held
        // in the bottom_note string.
        assertTrue(home.getLocalActivityManager().getActivity(home.getString(R.string.bottom_note)) instanceof NoteListActivity);
        // Each tab is made current before its activity is looked up by the current tab's tag.
        tabs.setCurrentTab(1);
        assertTrue(home.getLocalActivityManager().getActivity(tabs.getCurrentTabTag()) instanceof StoreActivity);
        tabs.setCurrentTab(2);
        MyInfoActivity me = (MyInfoActivity) home.getLocalActivityManager().getActivity(tabs.getCurrentTabTag());
        // Running the main looper's pending tasks lets the screen finish filling in the user
        // before its views are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(me.findViewById(R.id.tv_userid).isShown());
        // a phone user has no picture: the placeholder shows
        assertNotNull(((ImageView) me.findViewById(R.id.user_imageView)).getDrawable());
        // Only containment is checked, so the id text may carry a label or other words around the
        // id.
        assertTrue(((TextView) me.findViewById(R.id.tv_userid)).getText().toString().contains(info.getuId()));
        // Each row click starts one activity; nextScreen gives that intent's class name, so every
        // click is checked before the next one is made.
        me.findViewById(R.id.label_setting).performClick();
        assertEquals(LabelAvtivity.class.getName(), nextScreen(me));
        me.findViewById(R.id.my_info_setting).performClick();
        assertEquals(SettingActivity.class.getName(), nextScreen(me));
        me.findViewById(R.id.feed_back_setting).performClick();
        assertEquals(FeedBackActivity.class.getName(), nextScreen(me));
        me.findViewById(R.id.helper_setting).performClick();
        assertEquals(CommonWebviewActivity.class.getName(), nextScreen(me));
    }

    @Test
    public void englishIsChosenAndHomeRestarts() {
        // Both the stored lauType and the configuration locale are set to Chinese first, so
        // picking English is a real change that the stored value must show.
        app.getSharedPreferences("app_language", 0).edit().putString("lauType", "zh").commit();
        app.getResources().getConfiguration().locale = java.util.Locale.CHINESE;
        LanguageActivity language = Robolectric.buildActivity(LanguageActivity.class).setup().get();
        // Clicking the English row must store "en" under lauType in app_language, start the home
        // screen and finish this one.
        language.findViewById(R.id.language_en_layout).performClick();
        assertEquals("en", app.getSharedPreferences("app_language", 0).getString("lauType", null));
        Intent home = shadowOf(language).getNextStartedActivity();
        assertEquals(BottomBarActivity.class.getName(), home.getComponent().getClassName());
        // The language screen must close itself after starting home, so only the restarted home
        // screen remains.
        assertTrue(language.isFinishing());
    }

    @Test
    public void signingOutClearsTheUserAndNotesAndReturnsToSignIn() {
        // A signed-in user and one stored note give the sign-out something to clear in both
        // tables.
        signIn("13800000072");
        db.noteDao().insert(new NoteEntity("a note"));
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        settings.findViewById(R.id.logout_layout).performClick();
        // The logout row only opens a dialog; the sign-out runs from that dialog's pop_logout
        // button, so the latest shown dialog is used.
        ShadowDialog.getLatestDialog().findViewById(R.id.pop_logout).performClick();
        // After sign-out both the user table and the note table must be empty, and the next screen
        // must be the sign-in activity.
        assertEquals(0, db.userDao().getAll().size());
        assertEquals(0, db.noteDao().getNotes().size());
        assertEquals(LoginActivity.class.getName(), nextScreen(settings));
    }
}
