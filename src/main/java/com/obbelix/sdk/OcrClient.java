/*
 * Sends one recognition request for strokes and returns its outcome. The type and strokes are
 * serialized to JSON and encoded with RequestCodec under the request key. The encoded text is
 * wrapped with appid and posted to BuildConfig.OCR_URL through Utils.postJson. The reply's status,
 * message and recognize_result fields are then copied into a RecognizeResult.
 */
package com.obbelix.sdk;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class OcrClient {
    public static class RecognizeRequest {
        public String appId;
        public String key;
        public String type;
        public String strokes;
        public int timeoutMillis;
    }

    public static class RecognizeResult {
        /**
         * The defaults describe success. The failure paths overwrite only status and message, so
         * recognizeResult stays empty.
         */
        public int status = 0;
        public String message = "success";
        public String recognizeResult = "";
    }

    public static RecognizeResult recognize( RecognizeRequest request ) {
        RecognizeResult result = new RecognizeResult();
        try {
            JSONObject reqData = new JSONObject();
            reqData.put( "type", request.type );
            reqData.put( "strokes", request.strokes );
            String reqDataStr = reqData.toString();

            String encoded = RequestCodec.encodeRequest(request.key, reqDataStr);

            JSONObject reqBody = new JSONObject();
            reqBody.put( "appid", request.appId );
            reqBody.put( "data", encoded );

            String url = com.zenvavia.aiwriter.BuildConfig.OCR_URL;
            // timeoutMillis is applied as both the connect timeout and the read timeout.
            String resJson = Utils.postJson( url, reqBody.toString(), request.timeoutMillis );

            // A reply that lacks any of the three fields throws JSONException and is reported as
            // status 1, "JSON parse error".
            JSONObject resObj = new JSONObject( resJson );
            result.status = resObj.getInt( "status" );
            result.message = resObj.getString("message");
            result.recognizeResult = resObj.getString( "recognize_result" );
            return result;

        } catch (JSONException ex) {
            ex.printStackTrace();
            Log.e( "wbocr", ex.getMessage() );
            result.status = 1;
            result.message = "JSON parse error";
            return result;
        }
        catch (Utils.LogicException ex) {
            ex.printStackTrace();
            Log.e( "wbocr", ex.getMessage() );
            result.status = 1;
            result.message = ex.getMessage();
            return result;
        }
    }
}
