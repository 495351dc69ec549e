/*
 * Runs the SMS code check for a phone number. onCreate reads the phone and country numbers from
 * the Intent, shows them, registers eventHandler with SMSSDK (except for test numbers) and asks
 * the SDK to send a code. The SDK's callbacks start a 60-second resend countdown, re-enable
 * resending after a failed send, and after a correct code post a LoginEvent on EventBus and
 * finish. For numbers on the test list the SMS check is skipped: inputFinished calls
 * loginWithCode, which authenticates through the Retrofit API, saves the user in Room and opens
 * BottomBarActivity. onDestroy unregisters the handler.
 */
package com.zenvavia.aiwriter.user;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import cn.smssdk.EventHandler;
import cn.smssdk.SMSSDK;

import com.zenvavia.aiwriter.BaseToolbarActivity;
import com.zenvavia.aiwriter.BuildConfig;
import com.zenvavia.aiwriter.LoginActivity;
import com.zenvavia.aiwriter.LoginEvent;
import com.zenvavia.aiwriter.R;
import com.zenvavia.aiwriter.activity.BottomBarActivity;
import com.zenvavia.aiwriter.api.BaseObserver;
import com.zenvavia.aiwriter.api.RetrofitFactory;
import com.zenvavia.aiwriter.api.RxSchedulers;
import com.zenvavia.aiwriter.model.jbean.AuthenticateInfo;
import com.zenvavia.aiwriter.room.RoomAiWriterDatabase;
import com.zenvavia.aiwriter.room.bean.UserEntity;
import com.zenvavia.aiwriter.user.note.NoteLabelLogic;
import com.zenvavia.aiwriter.user.common.ToastHelper;
import com.zenvavia.aiwriter.widget.LoadingDialog;
import com.zenvavia.aiwriter.widget.VerifyCodeView;

import com.zenvavia.aiwriter.model.BaseEntity;
import io.reactivex.Observable;

import java.util.Arrays;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;

public class VerifyCodeActivity extends BaseToolbarActivity {

    /**
     * Views bound in onCreate; phoneText shows "+" then the country number then the phone, so
     * country "1" and phone "5550100" display as "+15550100".
     */
    TextView phoneText;
    VerifyCodeView verifyCodeView;
    Button resendButton;

    /**
     * Both come from the Intent extras "login_phone" and "country_number" and are passed with
     * every SDK request, so they must be set before any send or submit.
     */
    String phoneNumber;
    String countryNumber;

    /**
     * Receives every SMSSDK result for this screen; view changes are posted through runOnUiThread
     * so they work whatever thread the SDK calls from.
     */
    EventHandler eventHandler = new EventHandler() {
        @Override
        public void afterEvent(int event, int result, Object data) {
            Log.d("huhu", "event=== "+event + "   result==="+result+"      data===" + data);
            // Only RESULT_COMPLETE counts as success; any other result goes to the failure branch.
            if (result == SMSSDK.RESULT_COMPLETE) {
                // 回调完成
                if (event == SMSSDK.EVENT_SUBMIT_VERIFICATION_CODE) {
                    // A correct code does not log in here: the phone number travels in the event
                    // to its EventBus subscribers, and this screen then closes.
                    LoginEvent loginEvent = new LoginEvent(110011);
                    loginEvent.setData(phoneNumber);
                    EventBus.getDefault().post(loginEvent);
                    VerifyCodeActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            finish();
                        }
                    });
                } else if (event == SMSSDK.EVENT_GET_VERIFICATION_CODE) {
                    // 验证码已发送，开始倒计时
                    VerifyCodeActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            startCountdown();
                        }
                    });
                }
            } else {
                // 回调失败
                ((Throwable) data).printStackTrace();
                // A failed send gives the button back at once, since no countdown was started to
                // re-enable it.
                if (event == SMSSDK.EVENT_GET_VERIFICATION_CODE) {
                    VerifyCodeActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            resendButton.setText(R.string.resend);
                            resendButton.setEnabled(true);
                            ToastHelper.showCustomToast(VerifyCodeActivity.this, getString(R.string.verification_code_fail_send));
                        }
                    });
                } else if (event == SMSSDK.EVENT_SUBMIT_VERIFICATION_CODE) {
                    // A wrong code keeps the screen open and recolours the entered digits so the
                    // user can retype them.
                    VerifyCodeActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ToastHelper.showCustomToast(VerifyCodeActivity.this, getString(R.string.verification_code_error));
                            verifyCodeView.setTextColor(getResources().getColor(R.color.color_FF4E4E));
                        }
                    });
                }
            }
        }
    };

    /**
     * Only used for test numbers: shows a loading dialog, then calls the authenticate endpoint
     * with the phone as username and the given code; on success the session is stored and the
     * app's main screen replaces the current task.
     */
    private void loginWithCode(Context context, String username, String codeOrPassword) {
        LoadingDialog.show(this, R.style.CustomDialog, context.getString(R.string.logining_wait));
        // Device description sent to the server, shaped
        // "Android-brand-model-androidVersion-appVersionName".
        String equipmentInfo = "Android-" + LoginActivity.getDeviceBrand() + "-" + LoginActivity.getDeviceModel() + "-"
                + LoginActivity.getAndroidVersion() + "-" + LoginActivity.getVersionName(this);
        String type = "111";
        SharedPreferences preferences = getSharedPreferences("app_language", MODE_PRIVATE);
        // The language saved under "lauType" in "app_language", or the system language when none
        // is saved.
        String currentLanguageType = preferences.getString("lauType", Locale.getDefault().getLanguage());
        Observable<BaseEntity<AuthenticateInfo>> loginObservable = RetrofitFactory.getApiService().authenticate(type, username, codeOrPassword, equipmentInfo, currentLanguageType);
        BaseObserver<AuthenticateInfo> loginObserver = new BaseObserver<AuthenticateInfo>(context){
            @Override
            protected void handleError(int code) {
                super.handleError(code);
                Log.d("VerifyCodeActivity", "onHandleError code = " + code);
            }

            @Override
            protected void onSuccess(AuthenticateInfo info) {
                Log.d("VerifyCodeActivity", "onHandleSuccess userInfo = " + info);
                RoomAiWriterDatabase roomAiWriterDatabase = RoomAiWriterDatabase.getInstance(VerifyCodeActivity.this);
                UserEntity userEntity = new UserEntity();
                userEntity.setUid(info.getuId());
                userEntity.setAccessToken(info.getAccessToken());
                userEntity.setExpireTime(info.getExpireTime());
                userEntity.setRefreshToken(info.getRefreshToken());
                userEntity.setPhoneNum(username);
                // The table is emptied before the insert so only the newly signed-in user's row is
                // left.
                roomAiWriterDatabase.userDao().clearTable();
                roomAiWriterDatabase.userDao().insert(userEntity);
                Intent toBottomBarActivity = new Intent(VerifyCodeActivity.this, BottomBarActivity.class);
                // CLEAR_TASK together with NEW_TASK removes the login screens from the back stack,
                // so Back from the main screen does not return here.
                toBottomBarActivity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                toBottomBarActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(toBottomBarActivity);
                NoteLabelLogic.getNoteLabels(VerifyCodeActivity.this,null);
            }
        };
        loginObservable.compose(RxSchedulers.applySchedulers()).subscribe(loginObserver);
    }

    /** A test account of the TEST_PHONE_NUMBERS setting (none by default), which signs in without an SMS code. */
    static boolean isTestNumber(String phone) {
        // The setting is split on commas and matched exactly, without trimming: with "111,222" the
        // phone "222" matches, but with "111, 222" it does not, because the entry is " 222". phone
        // must not be null.
        return !phone.isEmpty() && Arrays.asList(BuildConfig.TEST_PHONE_NUMBERS.split(",")).contains(phone);
    }

    /**
     * Disables the button until the SDK answers: eventHandler's success starts the countdown, and
     * its failure branch re-enables the button. For test numbers no handler is registered, so
     * nothing re-enables it.
     */
    private void sendVerificationCode(String phoneNumber) {
        SMSSDK.getVerificationCode(countryNumber, phoneNumber);
        resendButton.setEnabled(false);
    }
    private void startCountdown() {
        // Runs 60 seconds with a tick each second; the button stays disabled until onFinish, so
        // only one countdown runs at a time.
        CountDownTimer countDownTimer = new CountDownTimer(60000L, 1000L) {
            @Override
            public void onTick(long millisUntilFinished) {
                String resendString = VerifyCodeActivity.this.getString(R.string.resend);
                // Integer division drops the remainder, so 42500 ms left shows the resend text
                // followed by "(42s)".
                resendButton.setText(resendString + "(" + millisUntilFinished / 1000L + "s)");
            }

            @Override
            public void onFinish() {
                resendButton.setText(R.string.resend);
                resendButton.setEnabled(true);

            }
        };
        countDownTimer.start();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.verify_code_main);
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        String phoneNumber = intent.getStringExtra("login_phone");
        String countryNumber = intent.getStringExtra("country_number");
        this.phoneNumber = phoneNumber;

        this.countryNumber = countryNumber;

        phoneText = findViewById(R.id.input_verify_code2);
        phoneText.setText("+" + countryNumber + phoneNumber);
        verifyCodeView = findViewById(R.id.verify_code_view);
        verifyCodeView.setInputCompleteListener(new VerifyCodeView.InputCompleteListener() {
            @Override
            public void inputComplete() {
                // 测试号码不走短信验证
                if (!isTestNumber(phoneNumber)) {
                    SMSSDK.submitVerificationCode(VerifyCodeActivity.this.countryNumber, phoneNumber,
                            verifyCodeView.getEditContent());
                }
            }

            @Override
            public void inputChanged() {
            }

            @Override
            public void inputFinished() {
                // Test numbers log in straight away with the fixed code "123456" instead of an SMS
                // check.
                if (isTestNumber(phoneNumber)) {
                    VerifyCodeActivity.this.loginWithCode(VerifyCodeActivity.this, phoneNumber, "123456");
                }
            }
        });
        resendButton = findViewById(R.id.btn_resend);
        resendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendVerificationCode(phoneNumber);
            }
        });
        // Test numbers get no handler, so SDK callbacks for them never reach this screen.
        if (!isTestNumber(phoneNumber)) {
            SMSSDK.registerEventHandler(eventHandler);
        }
        sendVerificationCode(phoneNumber);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregisters the handler so later SDK events do not reach this destroyed screen.
        SMSSDK.unregisterEventHandler(eventHandler);
    }

}
