/*
 * Screen where the user types an opinion and an optional contact and sends them to the feedback
 * API. A TextWatcher keeps canSubmit true while the opinion box has text, and onCreateOptionsMenu
 * reads that flag to enable and colour the submit item, so each change calls
 * invalidateOptionsMenu. Choosing the item disables it for five seconds, shows a submitting
 * dialog, and one second later posts the parameters from buildFeedbackParams. On success the
 * screen closes two seconds after a toast; on failure an error toast is shown.
 */
package com.zenvavia.aiwriter.user.setting;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.zenvavia.aiwriter.BaseToolbarActivity;
import com.zenvavia.aiwriter.R;
import com.zenvavia.aiwriter.UserSession;
import com.zenvavia.aiwriter.api.BaseObserver;
import com.zenvavia.aiwriter.api.RetrofitFactory;
import com.zenvavia.aiwriter.api.RxSchedulers;
import com.zenvavia.aiwriter.model.BaseEntity;
import com.zenvavia.aiwriter.model.jbean.BaseBean;
import com.zenvavia.aiwriter.pen.dialog.SubmittingDialog;
import com.zenvavia.aiwriter.user.common.ToastHelper;
import com.zenvavia.aiwriter.widget.ClearEditText;

import io.reactivex.Observable;

import java.util.HashMap;

public class FeedBackActivity extends BaseToolbarActivity {


    EditText opinionEdit;
    ClearEditText contactEdit;
    /**
     * Drives the submit item's enabled state and colour; it is false until the opinion field gets
     * text.
     */
    private boolean canSubmit;

    /**
     * Returns the versionName of this app's own package, taken from getPackageInfo.
     */
    public static String getAppVersion(Context context) {
        return getPackageInfo(context).versionName;
    }

    /**
     * The item is re-enabled after five seconds whatever the request's outcome, so repeated taps
     * are throttled rather than blocked until a reply comes.
     */
    private void submitFeedback(final Context context) {
        canSubmit = false;
        invalidateOptionsMenu();
        opinionEdit.postDelayed(new Runnable() {
            @Override
            public void run() {
                canSubmit = true;
                invalidateOptionsMenu();
            }
        }, 5000);
        SubmittingDialog.showSubmitting(this);
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The parameters are built inside the delayed task, so the field values sent are
                // the ones present one second after the tap.
                HashMap<String, String> pairs = buildFeedbackParams();

                Observable<BaseEntity<BaseBean>> observable = RetrofitFactory.getApiService().submitFeedback(pairs);
                // handleError and onSuccess both dismiss the submitting dialog before showing
                // their toast.
                BaseObserver<BaseBean> baseObserver = new BaseObserver<BaseBean>(context) {
                    @Override
                    protected void handleError(int code) {
                        super.handleError(code);
                        Log.d("FeedBackActivity", "onHandleError code = " + code);
                        SubmittingDialog.dismissCurrent();
                        ToastHelper.showCustomToast(FeedBackActivity.this, getString(R.string.feed_back_fail));
                    }

                    @Override
                    protected void onSuccess(BaseBean baseBean) {
                        SubmittingDialog.dismissCurrent();
                        Log.d("FeedBackActivity", "onHandleSuccess baseBean = " + baseBean);
                        ToastHelper.showOkToast(FeedBackActivity.this);
                        // Keeps the screen open for two seconds after the OK toast, then hides the
                        // keyboard and finishes.
                        opinionEdit.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                hideKeyboard();
                                FeedBackActivity.this.finish();
                            }
                        }, 2000);
                    }
                };
                // Nothing is sent until subscribe runs here, with the schedulers from RxSchedulers
                // applied first.
                observable.compose(RxSchedulers.<BaseEntity<BaseBean>>applySchedulers()).subscribe(baseObserver);
            }
        }, 1000L);

    }

    /**
     * GET_CONFIGURATIONS is passed, but only versionName is read from the result; any failure is
     * printed and null is returned.
     */
    private static PackageInfo getPackageInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_CONFIGURATIONS);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public static String getDeviceBrand() {
        return android.os.Build.BRAND;
    }

    public static String getDeviceModel() {
        return android.os.Build.MODEL;
    }

    public static String getOsVersion() {
        return android.os.Build.VERSION.RELEASE;
    }

    /**
     * Every value is a String: the uid and token from UserSession, both fields as typed (possibly
     * empty), the version name, and a platform string of the form Android-BRAND-MODEL-RELEASE.
     */
    private HashMap<String, String> buildFeedbackParams() {


        HashMap<String, String> params = new HashMap<>();

        params.put("uId", UserSession.INSTANCE.getUid());
        params.put("accessToken", UserSession.INSTANCE.getAccessToken());
        params.put("opinion", opinionEdit.getText().toString());
        params.put("contact", contactEdit.getText().toString());
        params.put("appVersion", FeedBackActivity.getAppVersion(this));
        params.put("appPlatform", "Android-" + FeedBackActivity.getDeviceBrand() + "-" + FeedBackActivity.getDeviceModel() + "-" + FeedBackActivity.getOsVersion());

        return params;
    }

    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // isActive only reports whether an input method is active; when it is, the keyboard is
        // hidden using the focused view's window token.
        boolean isOpen = imm.isActive();//isOpen若返回true，则表示输入法打开
        if (isOpen) {
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        hideKeyboard();
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.feed_back);
        super.onCreate(savedInstanceState);
        setToolbarStyle();
        setStatusBarOffset(R.color.color_00bad2);
        opinionEdit = findViewById(R.id.editText_feedback);
        opinionEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Any non-empty text enables submit, including whitespace only; invalidating the
                // menu makes onCreateOptionsMenu read the new value.
                canSubmit = !TextUtils.isEmpty(s);
                invalidateOptionsMenu();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        contactEdit = findViewById(R.id.edit_telphone);


    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_feed_back, menu);
        // The first menu item is enabled from canSubmit, and the menu_feed_back title gets a
        // colour span over its whole text, with one colour when enabled and another when not.
        menu.getItem(0).setEnabled(canSubmit);
        MenuItem item = menu.findItem(R.id.menu_feed_back);

        SpannableString spanStringDeleteBook = new SpannableString(item.getTitle());
        ForegroundColorSpan deleteBooks;
        if (canSubmit) {
            deleteBooks = new ForegroundColorSpan(getResources().getColor(R.color.clear_note_dialog_btn_text_color_left));
        } else {
            deleteBooks = new ForegroundColorSpan(getResources().getColor(R.color.color_7386b1));
        }
        spanStringDeleteBook.setSpan(deleteBooks, 0, spanStringDeleteBook.length(), 0);

        item.setTitle(spanStringDeleteBook);


        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every tap on the enabled item starts a submission; the event is still passed on to the
        // base class.
        if (item.getItemId() == R.id.menu_feed_back) {
            submitFeedback(this);

        }
        return super.onOptionsItemSelected(item);
    }

}
