/*
 * Persists a single RecognizeApiKeyBean as JSON in the private "appConfig" preferences and reads
 * it back. The preferences object is cached in a static field the first time either method is
 * called.
 */
package com.zenvavia.aiwriter.user.note;

import android.content.Context;
import android.content.SharedPreferences;

import com.zenvavia.aiwriter.model.jbean.RecognizeApiKeyBean;
import com.google.gson.Gson;

public class RecognizeApiKeyStore {
    private static SharedPreferences prefs;

    public static RecognizeApiKeyBean getRecognizeApiKey(Context context) {
        // The cache is built from whichever context arrives first, and later contexts are ignored.
        if (prefs == null) {
            prefs = context.getSharedPreferences("appConfig", Context.MODE_PRIVATE);
        }
        String json = prefs.getString("RecognizeApiKeyBean", null);
        // When nothing has been saved, json is null, and Gson returns null for null input. Callers
        // must therefore handle a null bean.
        RecognizeApiKeyBean apiKeyBean = new Gson().fromJson(json, RecognizeApiKeyBean.class);
        return apiKeyBean;
    }

    public static void saveRecognizeApiKey(Context context, RecognizeApiKeyBean apiKeyBean) {
        if (prefs == null) {
            prefs = context.getSharedPreferences("appConfig", Context.MODE_PRIVATE);
        }
        SharedPreferences.Editor editor = prefs.edit();
        String json = new Gson().toJson(apiKeyBean);
        editor.putString("RecognizeApiKeyBean", json);
        // commit writes synchronously, so a get right after a save reads the new value.
        editor.commit();
    }
}
