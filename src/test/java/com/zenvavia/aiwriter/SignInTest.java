/*
 * Drives the sign-in screens with Robolectric against the server and empty database that
 * StandInServerTest prepares. It covers the loading screen choosing between sign-in and home, the
 * phone number and SMS code path, and the WeChat path, including an avatar that cannot be fetched,
 * a cancel and an error. Each next screen is built from the intent the previous screen started.
 * The main looper is advanced by hand, or through await, so that timed and posted steps run before
 * results are read.
 */
package com.zenvavia.aiwriter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.zenvavia.aiwriter.activity.BottomBarActivity;
import com.zenvavia.aiwriter.activity.LoadingActivity;
import com.zenvavia.aiwriter.room.bean.UserEntity;
import com.zenvavia.aiwriter.user.PhoneInputActivity;
import com.zenvavia.aiwriter.user.VerifyCodeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.HashMap;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.utils.WechatClientNotExistException;
import cn.smssdk.SMSSDK;

/** The start and the two ways to sign in. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest extends StandInServerTest {

    /**
     * Reads the class of the next started screen without taking it off the list, unlike
     * nextScreen. await evaluates its check repeatedly and once more at the end, so a consuming
     * read would see null on that final check. Returns null when nothing was started.
     */
    private static String peek(android.app.Activity activity) {
        Intent intent = shadowOf(activity).peekNextStartedActivity();
        return intent == null ? null : intent.getComponent().getClassName();
    }

    /**
     * Searches depth first, in child order, and returns the first EditText at or under the view,
     * or null if the tree holds none. The code view is a container, so its input field is found
     * this way.
     */
    private static EditText firstEditText(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = firstEditText(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void theStartAppliesTheLanguageThenOpensSignInOrHome() {
        // Mode 0 is a private preferences file. The loading screen is expected to apply the
        // language stored here to its own resources.
        app.getSharedPreferences("app_language", 0).edit().putString("lauType", "en").commit();
        LoadingActivity first = Robolectric.buildActivity(LoadingActivity.class).setup().get();
        assertEquals("en", first.getResources().getConfiguration().locale.getLanguage());
        // Moves the paused main looper's clock on by 2.5 s, so delayed steps the loading screen
        // posted run before its started screen is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        assertEquals(LoginActivity.class.getName(), nextScreen(first));

        // A user row is now stored, so a fresh loading screen must choose home instead of sign-in.
        signIn("13800000011");
        LoadingActivity again = Robolectric.buildActivity(LoadingActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        assertEquals(BottomBarActivity.class.getName(), nextScreen(again));
    }

    @Test
    public void aPhoneNumberAndItsSmsCodeSignInAndOpenHome() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // Real time passes here, not looper time, and the wait clears the screen's first 1.5 s
        // before the tap.
        Thread.sleep(1600);
        login.findViewById(R.id.btn_login_tel).performClick();
        assertEquals(PhoneInputActivity.class.getName(), nextScreen(login));

        PhoneInputActivity phone = Robolectric.buildActivity(PhoneInputActivity.class).setup().get();
        // an empty number is refused with a message, and the screen stays
        phone.findViewById(R.id.btn_next).performClick();
        // Exactly one toast, and getNextStartedActivity returning null, show that the empty number
        // was refused without leaving the screen.
        assertEquals(1, ShadowToast.shownToastCount());
        assertNull(shadowOf(phone).getNextStartedActivity());
        ((EditText) phone.findViewById(R.id.edit_telphone)).setText("13800000012");
        phone.findViewById(R.id.btn_next).performClick();
        // Takes the started intent off the list; the code screen is then built with its extras.
        Intent verify = shadowOf(phone).getNextStartedActivity();
        assertEquals("13800000012", verify.getStringExtra("login_phone"));
        // No country was picked, so 86 is the code the screen sends by itself.
        assertEquals("86", verify.getStringExtra("country_number"));

        VerifyCodeActivity code = Robolectric.buildActivity(VerifyCodeActivity.class, verify).setup().get();
        String sms = SMSSDK.codeFor("86", "13800000012");
        assertNotNull(sms);
        // Typing the code starts sign-in with no button tapped, so the test polls until a user row
        // appears.
        firstEditText(code.findViewById(R.id.verify_code_view)).setText(sms);
        await(() -> db.userDao().getAll().size() == 1);
        UserEntity user = db.userDao().getAll().get(0);
        assertEquals("13800000012", user.getPhoneNum());
        // Home is looked for among the screens the login screen started, not the code screen, and
        // peek leaves it on the list for await's final check.
        await(() -> BottomBarActivity.class.getName().equals(peek(login)));
    }

    @Test
    public void aNumberSignsInOnlyWithItsSmsCode() throws Exception {
        // once a built-in test account, signed in with a code fixed in the app
        Intent verify = new Intent(app, VerifyCodeActivity.class).putExtra("login_phone", "15500000000").putExtra("country_number", "86");
        VerifyCodeActivity code = Robolectric.buildActivity(VerifyCodeActivity.class, verify).setup().get();
        // Chooses a code that differs from the one SMSSDK.codeFor gives. If that is 000000 the
        // test types 111111, otherwise it types 000000.
        String wrong = "000000".equals(SMSSDK.codeFor("86", "15500000000")) ? "111111" : "000000";
        firstEditText(code.findViewById(R.id.verify_code_view)).setText(wrong);
        // the code is refused with a message
        await(() -> ShadowToast.shownToastCount() > 0);
        // Half a second of real time lets a late insert land before the table is checked to be
        // empty.
        Thread.sleep(500);
        assertTrue(db.userDao().getAll().isEmpty());
    }

    @Test
    public void weChatSignsInWithTheAccountsProfileAndOpensHome() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.btn_login_wechat).performClick();
        // No profile is passed in here, so the stored nickname and image come from what the Wechat
        // platform answers the tap with.
        await(() -> db.userDao().getAll().size() == 1);
        UserEntity user = db.userDao().getAll().get(0);
        assertEquals("Wechat user", user.getNickname());
        assertNotNull(user.getNickImage());
        await(() -> BottomBarActivity.class.getName().equals(peek(login)));
    }

    @Test
    public void aWeChatAvatarThatCannotBeFetchedStillSignsIn() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        HashMap<String, Object> profile = new HashMap<>();
        profile.put("nickname", "Wechat user");
        profile.put("openid", "o-avatar");
        profile.put("unionid", "u-avatar");
        profile.put("headimgurl", "http://127.0.0.1:18080/missing-avatar.png");
        Platform wechat = new Wechat();
        // Starts a user-info request on the platform. The answer is then delivered by hand through
        // the screen's own onComplete callback.
        wechat.showUser(null);
        // The profile's avatar address cannot be fetched, yet sign-in must still reach home.
        login.onComplete(wechat, Platform.ACTION_USER_INFOR, profile);
        await(() -> BottomBarActivity.class.getName().equals(peek(login)));
    }

    @Test
    public void aWeChatSignInThatFailsOrIsCancelledLetsTheUserTryAgain() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // past the screen's first 1.5 s, whose timer closes any wait dialog
        Thread.sleep(1600);
        login.findViewById(R.id.btn_login_wechat).performClick();
        // The latest dialog is the wait dialog the tap showed, and the callback below must close
        // it.
        Dialog wait = ShadowDialog.getLatestDialog();
        assertTrue(wait.isShowing());
        login.onCancel(new Wechat(), Platform.ACTION_USER_INFOR);
        // Runs the UI work the callback posted, so the dialog's closing can be seen.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(wait.isShowing());

        login.findViewById(R.id.btn_login_wechat).performClick();
        Dialog again = ShadowDialog.getLatestDialog();
        login.onError(new Wechat(), Platform.ACTION_USER_INFOR, new WechatClientNotExistException());
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(again.isShowing());
        // Exactly one toast: the error shows a message, while the cancel before it showed none.
        assertEquals(1, ShadowToast.shownToastCount());
        // each tap started a sign-in that runs on; the case ends once both have opened home
        int[] homes = {0};
        await(() -> {
            homes[0] += BottomBarActivity.class.getName().equals(nextScreen(login)) ? 1 : 0;
            return homes[0] == 2;
        });
    }
}
