/*
 * STAND-IN for MobTech's SMSSDK (cn.smssdk), an SMS verification service that cannot be had here.
 * It sends no SMS: asking for a code makes a six-digit code for the number and writes it to the log
 * (the only place it shows; a test reads it with codeFor), and submitting a code checks it against
 * that one. Results reach the registered handlers on a thread of their own, as the service's do.
 */
package cn.smssdk;

import android.util.Log;

import java.security.SecureRandom;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class SMSSDK {
    public static final int EVENT_GET_VERIFICATION_CODE = 2;
    public static final int EVENT_SUBMIT_VERIFICATION_CODE = 3;
    public static final int RESULT_COMPLETE = -1;
    public static final int RESULT_ERROR = 0;

    private static final List<EventHandler> HANDLERS = new CopyOnWriteArrayList<>();
    private static final Map<String, String> CODES = new ConcurrentHashMap<>();
    private static final SecureRandom RANDOM = new SecureRandom();

    public static void registerEventHandler(EventHandler handler) {
        HANDLERS.add(handler);
    }

    public static void unregisterEventHandler(EventHandler handler) {
        HANDLERS.remove(handler);
    }

    public static void getVerificationCode(String country, String phone) {
        String code = String.format(Locale.US, "%06d", RANDOM.nextInt(1000000));
        CODES.put(country + " " + phone, code);
        Log.i("SMSSDK", "verification code for +" + country + " " + phone + ": " + code);
        deliver(EVENT_GET_VERIFICATION_CODE, RESULT_COMPLETE, true);
    }

    public static void submitVerificationCode(String country, String phone, String code) {
        boolean right = code != null && code.equals(CODES.get(country + " " + phone));
        if (right) {
            CODES.remove(country + " " + phone);
        }
        deliver(EVENT_SUBMIT_VERIFICATION_CODE, right ? RESULT_COMPLETE : RESULT_ERROR,
                right ? true : new IllegalArgumentException("wrong verification code"));
    }

    /** The code last made for this number, as its SMS would show it. */
    public static String codeFor(String country, String phone) {
        return CODES.get(country + " " + phone);
    }

    private static void deliver(int event, int result, Object data) {
        new Thread(() -> {
            for (EventHandler handler : HANDLERS) {
                handler.afterEvent(event, result, data);
            }
        }, "SMSSDK").start();
    }
}
