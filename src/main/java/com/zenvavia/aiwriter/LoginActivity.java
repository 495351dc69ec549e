/*
 * Login screen with two routes to the same end. The phone button opens PhoneInputActivity, but not
 * before a 1.5 second timer ends; a LoginEvent posted back through EventBus then calls
 * loginByPhone. The WeChat button authorizes through ShareSDK, whose callbacks fill userEntity and
 * post messages through UIHandler that handleMessage reads; then the avatar is downloaded and the
 * server's third-party authentication runs. Either server success replaces the stored user row in
 * Room, opens BottomBarActivity in a cleared task and fetches note labels.
 */
package com.zenvavia.aiwriter;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.utils.WechatClientNotExistException;

import com.zenvavia.aiwriter.activity.BottomBarActivity;
import com.zenvavia.aiwriter.api.BaseObserver;
import com.zenvavia.aiwriter.api.RetrofitFactory;
import com.zenvavia.aiwriter.api.RxSchedulers;
import com.zenvavia.aiwriter.model.jbean.AuthenticateInfo;
import com.zenvavia.aiwriter.room.RoomAiWriterDatabase;
import com.zenvavia.aiwriter.room.bean.UserEntity;
import com.zenvavia.aiwriter.user.PhoneInputActivity;
import com.zenvavia.aiwriter.user.common.ToastHelper;
import com.zenvavia.aiwriter.user.note.NoteLabelLogic;
import com.zenvavia.aiwriter.widget.LoadingDialog;
import com.mob.tools.utils.UIHandler;

import com.zenvavia.aiwriter.model.BaseEntity;
import io.reactivex.Observable;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class LoginActivity extends AppCompatActivity implements Handler.Callback, PlatformActionListener {

    /**
     * 1 when idle; authorizePlatform sets 2 so the next onResume, after returning from WeChat,
     * runs its two-second check once and resets it to 1.
     */
    private int loginState = 1;

    Button loginTelButton;
    Button wechatLoginButton;

    //微信
    UserEntity userEntity = new UserEntity();

    /**
     * 1.5秒计时是否已结束
     */
    private Boolean timerElapsed = false;

    // 为false表示用户在计时结束前已点击手机号登录
    private Boolean pendingPhoneInput = true;

    /**
     * Supplies the last segment of the device info string sent by both login requests.
     */
    public static String getVersionName(Context context) {
        return getPackageInfo(context).versionName;
    }

    /**
     * 获取包信息
     *
     * @param context Context
     * @return PackageInfo
     */
    private static PackageInfo getPackageInfo(Context context) {
        // Stays null when the package lookup throws, and that null is what gets returned.
        PackageInfo pi = null;
        try {
            PackageManager pm = context.getPackageManager();
            pi = pm.getPackageInfo(context.getPackageName(),
                    PackageManager.GET_CONFIGURATIONS);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return pi;
    }

    // 手机登录用户认证
    private void loginByPhone(Context context, String mobile, String password) {

        LoadingDialog.show(LoginActivity.this, R.style.CustomDialog, context.getString(R.string.logining_wait));
        // Joins brand, model, Android release and app version name with hyphens, giving the form
        // Android-brand-model-release-version.
        String deviceInfo = "Android-" + getDeviceBrand() + "-" + getDeviceModel() + "-" + getAndroidVersion()  + "-" + getVersionName(LoginActivity.this);
        // Uses the language saved under lauType in the app_language preferences, else the system
        // language code such as en.
        String lauType = getSharedPreferences("app_language", MODE_PRIVATE).getString("lauType", Locale.getDefault().getLanguage());

        Observable<BaseEntity<AuthenticateInfo>> observable = RetrofitFactory.getApiService().authenticate("111", mobile, password, deviceInfo, lauType);
        BaseObserver<AuthenticateInfo> observer = new BaseObserver<AuthenticateInfo>(context) {
            //统一处理结果
            @Override
            protected void onSuccess(AuthenticateInfo userInfo) {

                Log.d("LoginActivity", "onHandleSuccess userInfo = " + userInfo);
                RoomAiWriterDatabase db = RoomAiWriterDatabase.getInstance(LoginActivity.this);
                UserEntity signedInUser = new UserEntity();
                signedInUser.setUid(userInfo.getuId());
                signedInUser.setAccessToken(userInfo.getAccessToken());
                signedInUser.setExpireTime(userInfo.getExpireTime());
                signedInUser.setRefreshToken(userInfo.getRefreshToken());
                signedInUser.setPhoneNum(mobile);
                // Clearing before inserting leaves the newly signed-in user as the only row,
                // holding the phone number but no WeChat fields.
                db.userDao().clearTable();
                db.userDao().insert(signedInUser);

                startBottomBarActivity();

                // The label fetch starts after the main screen is launched, with no callback
                // passed.
                NoteLabelLogic.getNoteLabels(LoginActivity.this, null);
            }

            @Override
            protected void handleError(int errorCode) {
                super.handleError(errorCode);
                Log.d("LoginActivity", "onHandleError code = " + errorCode);
            }
        };

        // The request is sent only when this subscription is made.
        observable.compose(RxSchedulers.applySchedulers())
                .subscribe(observer);
    }


    // 授权平台账号
    private void authorizePlatform(Platform plat) {

        // Routes onComplete, onError and onCancel for this platform to this activity.
        plat.setPlatformActionListener(this);
        // true不使用SSO授权，false使用SSO授权
        plat.SSOSetting(true);
        // 获取用户资料
        plat.showUser(null);

        // Marks that WeChat was opened, so onResume can check whether a profile came back.
        loginState = 2;

        LoadingDialog.show(LoginActivity.this, R.style.CustomDialog, getString(R.string.logining_wait));


    }

    public static String getDeviceBrand() {
        return Build.BRAND;
    }

    public static String getDeviceModel() {
        return Build.MODEL;
    }

    public static String getAndroidVersion() {
        return Build.VERSION.RELEASE;
    }

    // 进入主界面
    private void startBottomBarActivity() {
        // CLEAR_TASK takes effect only together with NEW_TASK; with both, the login screen is
        // removed and is not returned to by Back from the main screen.
        Intent intent = new Intent(LoginActivity.this, BottomBarActivity.class);
        //清空原有任务栈
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        //在新任务中启动
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    /**
     * Receives messages posted through UIHandler with this activity as callback: 2 from
     * sendLoginMessage, 3 on cancel, 4 when the WeChat client is missing, 5 on completion. Only 3
     * and 4 dismiss the loading dialog, and only 4 shows a toast.
     */
    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case 2: {
                // 成功
                System.out.println("-------logining--------");
            }
            break;
            case 4: {
                // 失败
                LoadingDialog.dismiss();
                ToastHelper.showCustomToast(LoginActivity.this, getString(R.string.WechatClientNotExistException));
                System.out.println("-------MSG_AUTH_ERROR--------");
            }
            break;
            case 3: {
                // 取消
                LoadingDialog.dismiss();
                System.out.println("-------MSG_AUTH_CANCEL--------");
            }
            break;
            case 5: {
                // 完成
                System.out.println("--------MSG_AUTH_COMPLETE-------");
            }
            break;
        }
        return false;
    }

    /**
     * Posts message 2 with the platform name as its object; only that name travels in the message.
     */
    private void sendLoginMessage(String plat, String userId, HashMap<String, Object> userInfo) {
        System.out.println("-------private void login--------");
        Message msg = new Message();
        msg.what = 2;
        msg.obj = plat;
        UIHandler.sendMessage(msg, this);
    }

    @Override
    public void onCancel(Platform platform, int action) {
        // Only a cancelled user-info request posts message 3; other actions are ignored.
        if (action == Platform.ACTION_USER_INFOR) {
            UIHandler.sendEmptyMessage(3, this);
        }
    }

    @Override
    public void onComplete(Platform plat, int action, HashMap<String, Object> res) {
        AppLog.logError("LoginActivity", "onComplete");
        // Messages 5 and 2 go out only for the user-info action, yet the profile below is copied
        // for any action.
        if (action == Platform.ACTION_USER_INFOR) {
            UIHandler.sendEmptyMessage(5, this);
            sendLoginMessage(plat.getName(), plat.getDb().getUserId(), res);
        }
        // Sets uid to the current time in milliseconds as text, so uid is no longer null and
        // onResume's check leaves the dialog open.
        userEntity.setUid("" + System.currentTimeMillis());
        // A key missing from res yields null for that field.
        userEntity.setNickname((String) res.get("nickname"));
        userEntity.setUnionid((String) res.get("unionid"));
        userEntity.setOpenid((String) res.get("openid"));
        System.out.println(res);
        System.out.println("------nickname ---------" + res.get("nickname"));
        System.out.println("------unionid ---------" + res.get("unionid"));
        System.out.println("------openid ---------" + res.get("openid"));
        System.out.println("------headimgurl ---------" + res.get("headimgurl"));

        // Server authentication starts only after the avatar download ends, so the avatar is in
        // userEntity before it is copied.
        downloadNickImage((String) res.get("headimgurl"));
    }

    @Override
    public void onError(Platform platform, int action, Throwable error) {
        // Only a missing WeChat client posts message 4; any other error is just printed, leaving
        // the loading dialog open unless onResume's check dismisses it.
        if (error instanceof WechatClientNotExistException) {
            UIHandler.sendEmptyMessage(4, this);
        }
        error.printStackTrace();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Registered here and unregistered in onDestroy, so LoginEvent is received for the
        // activity's whole life.
        EventBus.getDefault().register(this);
        super.onCreate(savedInstanceState);

        //让应用主题内容占据状态栏
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            Window window = getWindow();
            // Translucent status lets the layout draw under the status bar.
            window.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

            //通过反射去掉状态栏的半透明底色
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                try {
                    // On Android N and later the translucent bar is tinted through a hidden
                    // DecorView field; setting it to transparent removes the tint, and any failure
                    // is only printed, leaving the tint in place.
                    Class decorViewClazz = Class.forName("com.android.internal.policy.DecorView");
                    Field field = decorViewClazz.getDeclaredField("mSemiTransparentStatusBarColor");
                    field.setAccessible(true);
                    field.setInt(getWindow().getDecorView(), Color.TRANSPARENT); //改为透明
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                } catch (NoSuchFieldException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
            }

        }

        setContentView(R.layout.login_main);

        // 计时结束后才允许进入手机号登录
        Timer timer = new Timer();
        timer.schedule(new TimerTask() {

            @Override
            public void run() {
                timerElapsed = true;
                // the one task has run, so the timer's thread can end
                timer.cancel();

                //用户在计时结束前已点击手机号登录，现在进入
                if (!pendingPhoneInput) {
                    LoadingDialog.dismiss();
                    Intent intent = new Intent(LoginActivity.this, PhoneInputActivity.class);
                    startActivity(intent);
                }


            }
        }, 1500);//设置执行时间


        // 设置手机号登录
        loginTelButton = findViewById(R.id.btn_login_tel);
        loginTelButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                if (timerElapsed) {
                    //计时已结束，直接进入手机号登录
                    pendingPhoneInput = true;
                    Intent intent = new Intent(LoginActivity.this, PhoneInputActivity.class);
                    startActivity(intent);
                } else {
                    //计时未结束，显示等待框，计时结束后进入手机号登录
                    pendingPhoneInput = false;
                    // Shown with style 0 and no text; the timer task dismisses it when it opens
                    // the phone screen.
                    LoadingDialog.show(LoginActivity.this, 0, "");
                }
            }
        });

        // 授权微信登录
        wechatLoginButton = findViewById(R.id.btn_login_wechat);
        wechatLoginButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // A new Wechat platform object is created on every tap.
                authorizePlatform(new Wechat());
            }

        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    // 事件
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(LoginEvent event) {
        // Only code 110011 starts phone login; the event data is cast to String and used as the
        // mobile number, with a null password.
        if (event.getCode() == 110011) {
            loginByPhone(LoginActivity.this, (String) event.getData(), null);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs only on the first resume after authorizePlatform. Two seconds later a null uid
        // means onComplete never ran, so the dialog is dismissed; the state is reset at once,
        // before that delay ends.
        if (loginState == 2) {
            // 延迟两秒后检测，如果没有获取到信息，就取消等待框
            new Handler().postDelayed(new Runnable() {

                @Override
                public void run() {
                    if (null == userEntity.getUid()) {
                        LoadingDialog.dismiss();
                    }
                }
            }, 2000);
            loginState = 1;
        }
    }


    //微信

    private void downloadNickImage(String url) {

        AppLog.logError("LoginActivity", "start downloadImage");

        // A new client is built for each download.
        OkHttpClient okHttpClient = new OkHttpClient();

// Create request for remote resource.
        Request request = new Request.Builder()
                .get()
                .url(url)
                .build();
// Execute the request and retrieve the response.
        okHttpClient.newCall(request ).enqueue(new Callback() {
            //失败回调
            @Override
            public void onFailure(Call call, IOException e) {
                // enqueue runs these callbacks on an OkHttp background thread; a failed download
                // still authenticates, just without an avatar.
                thirdPartyAuthenticate(LoginActivity.this, userEntity.getOpenid(), userEntity.getUnionid());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // decodeStream returns null for a body that is not a decodable image.
                Bitmap byteBitmap = BitmapFactory.decodeStream(response.body().byteStream());
                // An error page or an undecodable picture leaves the user without an avatar.
                if (byteBitmap == null) {
                    thirdPartyAuthenticate(LoginActivity.this, userEntity.getOpenid(), userEntity.getUnionid());
                    return;
                }
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                // PNG is lossless, so the quality value 80 has no effect.
                byteBitmap.compress(Bitmap.CompressFormat.PNG, 80, baos);
                byte[] bytes = baos.toByteArray();

                // Base64.DEFAULT wraps lines, so the stored string contains newlines.
                String nickImage = Base64.encodeToString(bytes, Base64.DEFAULT);
                userEntity.setNickImage(nickImage);
                AppLog.logError("LoginActivity", "finish downloadImage");
                // Each of the three paths in this callback ends by starting authentication.
                thirdPartyAuthenticate(LoginActivity.this, userEntity.getOpenid(), userEntity.getUnionid());

            }
        });

    }

    /**
     * Sends the WeChat openId and unionId with the same device info and language as phone login;
     * appId and plat are fixed strings.
     */
    private void thirdPartyAuthenticate(Context context, String openId, String unionId) {

        AppLog.logError("LoginActivity", "start thirdUserAuthenticate");
        String deviceInfo = "Android-" + getDeviceBrand() + "-" + getDeviceModel() + "-" + getAndroidVersion()  + "-" + getVersionName(LoginActivity.this);
        String lauType = getSharedPreferences("app_language", MODE_PRIVATE).getString("lauType", Locale.getDefault().getLanguage());
        String appId = "1000000000";
        String plat = "1";

        // This subscription is made on the OkHttp callback thread that finished the download.
        Observable<BaseEntity<AuthenticateInfo>> observable = RetrofitFactory.getApiService().thirdAuthenticate(appId, plat, openId, unionId, deviceInfo, lauType);
        BaseObserver<AuthenticateInfo> observer = new BaseObserver<AuthenticateInfo>(context) {
            //统一处理结果
            @Override
            protected void onSuccess(AuthenticateInfo userInfo) {

                Log.d("LoginActivity", "onHandleSuccess userInfo = " + userInfo);
                RoomAiWriterDatabase db = RoomAiWriterDatabase.getInstance(LoginActivity.this);
                UserEntity signedInUser = new UserEntity();
                signedInUser.setUid(userInfo.getuId());
                signedInUser.setAccessToken(userInfo.getAccessToken());
                signedInUser.setExpireTime(userInfo.getExpireTime());
                signedInUser.setRefreshToken(userInfo.getRefreshToken());
                // The WeChat profile fields come from userEntity, filled in onComplete and, for
                // the avatar, in downloadNickImage.
                signedInUser.setNickImage(userEntity.getNickImage());
                signedInUser.setUnionid(userEntity.getUnionid());
                signedInUser.setNickname(userEntity.getNickname());
                signedInUser.setOpenid(userEntity.getOpenid());
                // Same replacement as phone login: the table ends with only this user.
                db.userDao().clearTable();
                db.userDao().insert(signedInUser);

                startBottomBarActivity();

                NoteLabelLogic.getNoteLabels(LoginActivity.this, null);
            }

            @Override
            protected void handleError(int errorCode) {
                super.handleError(errorCode);
                Log.d("LoginActivity", "onHandleError code = " + errorCode);
            }
        };

        observable.compose(RxSchedulers.applySchedulers())
                .subscribe(observer);


    }
}
