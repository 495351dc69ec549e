/*
 * Shows a handwritten note's strokes beside editable recognized text, taking that text from a
 * local Room record, from the server, or from an OCR call on the note's strokes. On create, the
 * note is opened in the pen cache and, if it has strokes, either OCR runs at once or the saved
 * result is loaded, falling back to the server and then to OCR when nothing usable is found. OCR
 * runs on a worker thread and posts its text back to the UI thread. The edited flag, set by typing
 * or by OCR output, decides whether pressing back first saves the text locally and uploads it,
 * with the upload callback closing the screen. The static language value picks the OCR type and
 * the menu title.
 */
package com.zenvavia.aiwriter.pen.activity;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.zenvavia.aiwriter.AIWriteApplication;
import com.zenvavia.aiwriter.BaseToolbarActivity;
import com.zenvavia.aiwriter.R;
import com.zenvavia.aiwriter.UserSession;
import com.zenvavia.aiwriter.api.BaseObserver;
import com.zenvavia.aiwriter.api.RetrofitFactory;
import com.zenvavia.aiwriter.api.RxSchedulers;
import com.zenvavia.aiwriter.clipboard.ClipboardUtil;
import com.zenvavia.aiwriter.model.jbean.RecognizeApiKeyBean;
import com.zenvavia.aiwriter.model.jbean.RecognizeGetBean;
import com.zenvavia.aiwriter.model.jbean.RecognizeUploadBean;
import com.zenvavia.aiwriter.room.RoomAiWriterDatabase;
import com.zenvavia.aiwriter.room.bean.RecognizeEntity;
import com.zenvavia.aiwriter.room.dao.RecognizeDao;
import com.zenvavia.aiwriter.user.common.ToastHelper;
import com.zenvavia.aiwriter.user.note.RecognizeApiKeyStore;
import com.zenvavia.lib.pen.cache.NoteCacheModel;
import com.zenvavia.lib.pen.cache.PenCacheManager;
import com.zenvavia.lib.pen.model.PenDot;
import com.zenvavia.lib.pen.model.PenStroke;
import com.zenvavia.lib.pen.ui.view.StrokeView;

import com.zenvavia.aiwriter.model.BaseEntity;
import io.reactivex.Observable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public class HDRActivity extends BaseToolbarActivity {

    /**
     * Language codes live in static fields, so a choice made in one instance is seen by every
     * instance until the next onCreate resets it from the locale; records store it as decimal
     * text, e.g. 2 becomes "2".
     */
    public static int langChinese = 2;
    public static int langEnglish = 3;
    public static int language = langChinese;

    /**
     * Assigned in onCreate only after the note id check passes; every read and write of saved
     * results goes through it on the calling thread.
     */
    RecognizeDao recognizeDao;

    String noteId;
    EditText resultEdit;
    StrokeView strokeView;
    TextView copyButton;
    /**
     * True when the shown text differs from what was last loaded from storage or the server;
     * onBackPressed uses it to choose between saving with upload and a plain exit.
     */
    boolean edited = false;
    /**
     * Created with the activity as its context; its stroke list stays null until setStrokes runs,
     * so getPointStr needs strokes loaded first.
     */
    StrokeList strokeList = new StrokeList(this);

    /**
     * Pairs the session credentials with the record's fields; uploadTime carries the modify time
     * as decimal text, e.g. 1234 becomes "1234".
     */
    private HashMap<String, String> buildUploadParams(RecognizeEntity entity) {
        HashMap<String, String> params = new HashMap<>();

        params.put("uId", UserSession.INSTANCE.getUid());
        params.put("accessToken", UserSession.INSTANCE.getAccessToken());
        params.put("language", entity.getLanguage());
        params.put("noteId",entity.getNoteId());
        params.put("uploadTime",entity.getModifyTime().toString());
        params.put("recgData", entity.getRecognizeResult());

        return params;
    }

    /**
     * Asks for the server copy of one note; localRecgTime is always sent as an empty string.
     */
    private HashMap<String, String> buildGetParams(String noteId) {
        HashMap<String, String> params = new HashMap<>();

        params.put("uId", UserSession.INSTANCE.getUid());
        params.put("accessToken", UserSession.INSTANCE.getAccessToken());
        params.put("noteId", noteId);
        params.put("localRecgTime","");

        return params;
    }

    /**
     * The activity finishes on both success and error, which is how onBackPressed closes the
     * screen after saving edited text.
     */
    private void uploadRecognize(Context context, RecognizeEntity recognizeEntity) {
        HashMap<String, String> params = buildUploadParams(recognizeEntity);
        Observable<BaseEntity<RecognizeUploadBean>> observable;
        observable = RetrofitFactory.getApiService().recognizeUpload(params);
        BaseObserver<RecognizeUploadBean> observer = new BaseObserver<RecognizeUploadBean>(context) {

            @Override
            protected void handleError(int code) {
                super.handleError(code);
                Log.d("HDRActivity", "recognizeUpload onHandleError code = " + code);
                finish();
            }

            @Override
            protected void onSuccess(RecognizeUploadBean recognizeUploadBean) {
                Log.d("HDRActivity", "recognizeUpload onHandleSuccess RecognizeUploadBean = " + recognizeUploadBean);
                finish();

            }
        };

        // The project's scheduler transform is applied before subscribing and decides which
        // threads run the request and the callbacks.
        observable.compose(RxSchedulers.applySchedulers()).subscribe(observer);
    }

    /***
     * fetch OCR history of this note from server and display in resultEdit
     */
    private void fetchRecognize(Context context, final String noteId) {
        com.tencent.stat.StatService.trackCustomEvent(null,"OCRManualTrigger", null);// OCR manual trigger point
        HashMap<String, String> params = buildGetParams(noteId);
        Observable<BaseEntity<RecognizeGetBean>> observable;
        observable = RetrofitFactory.getApiService().getRecognizeResult(params);
        BaseObserver<RecognizeGetBean> observer = new BaseObserver<RecognizeGetBean>(context) {

            @Override
            protected void handleError(int code) {
                // Any server error falls back to running OCR on the note's strokes.
                super.handleError(code);
                Log.d("HDRActivity", "recognizeGet onHandleError code = " + code);
                loadStrokesAndRecognize();
            }

            @Override
            protected void onSuccess(RecognizeGetBean recognizeUploadBean) {
                Log.d("HDRActivity", "recognizeGet onHandleSuccess RecognizeUploadBean = " + recognizeUploadBean);
                // An empty recgData from the server also falls back to OCR; otherwise the server
                // text is stored locally with needUpload false and then shown.
                if (recognizeUploadBean != null && TextUtils.isEmpty(recognizeUploadBean.getRecgData())) {
                    loadStrokesAndRecognize();
                } else {
                    RecognizeEntity recognizeEntity = recognizeDao.getRecognizeByNoteId(noteId);
                    if (recognizeEntity == null) {
                        recognizeEntity = insertNewRecognizeEntity(noteId, recognizeUploadBean);
                    } else {
                        updateRecognizeEntity(recognizeEntity, recognizeUploadBean);
                    }
                    resultEdit.setText(recognizeUploadBean.getRecgData());
                    // Once the watcher is attached, setText marks the text as edited, so the flag
                    // is cleared afterwards to treat the server copy as unchanged.
                    edited = false;
                }
            }
        };

        observable.compose(RxSchedulers.applySchedulers()).subscribe(observer);

    }

    /**
     * Prefers the local record; only when none exists does it ask the server, which in turn may
     * fall back to OCR.
     */
    private void loadSavedResult() {
        RecognizeEntity recognizeEntity = recognizeDao.getRecognizeByNoteId(noteId);
        if (recognizeEntity != null) {
            // The flag is cleared and the saved text set before the watcher is added below, so
            // loading a stored result does not count as an edit.
            edited = false;
            resultEdit.setText(recognizeEntity.getRecognizeResult());
        } else {
            fetchRecognize(this, noteId);
        }
        // Any later change, whether typed or set from OCR output, marks the text as edited.
        resultEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                edited = true;
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
    }

    /**
     * loads the strokes of the current note and calls recognizeInBackground() once they are fetched
     */
    private void loadStrokesAndRecognize() {
        // Does nothing when no note is open in the pen cache; a null stroke list in the callback
        // is also ignored.
        NoteCacheModel currentNote = PenCacheManager.getInstance().getCurrentNote();
        if (currentNote != null) {
            currentNote.loadStrokes(new Function1<ArrayList<PenStroke>, Unit>() {
                @Override
                public Unit invoke(ArrayList<PenStroke> strokes) {
                    if (strokes == null) {
                        return null;
                    }
                    // Strokes are filtered before OCR so that erased ink and eraser strokes are
                    // not sent.
                    strokeList.setStrokes(strokes);
                    recognizeInBackground();
                    return null;
                }
            });
        }
    }

    /**
     * call Obbelix OCR SDK and set recognize result to EditText from a background thread
     */
    private void recognizeInBackground() {
        // A new thread starts on each call; the OCR call blocks for up to its timeout, so it has
        // to stay off the UI thread.
        new Thread(
                new Runnable() {
                    @Override
                    public void run() {
                        try {
                            final com.obbelix.sdk.OcrClient.RecognizeResult result = callOcrSdk();
                            if (result != null) {
                                // The text is only shown when the message is "success". Any other
                                // message is just logged.
                                if ("success".equals(result.message)) {
                                    Log.d("HDRActivity", "SUCCESS_MESSAGE callBackToMeOutInfo.recognize_result = " + result.recognizeResult);
                                    // Views may only be changed on the UI thread, so the
                                    // recognized text is posted back there.
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // OCR output counts as an unsaved edit, so pressing
                                            // back stores it and uploads it.
                                            edited = true;
                                            resultEdit.setText(result.recognizeResult);
                                        }
                                    });
                                } else {
                                    Log.d("HDRActivity", "SUCCESS_MESSAGE callBackToMeOutInfo.message = " + result.message);
                                }
                            } else {
                                Log.d("HDRActivity", "ERROR_MESSAGE ERROR_MESSAGE = " + "识别错误");
                            }
                        } catch (Exception e) {
                            // Exceptions from the SDK or from stroke formatting are printed and
                            // otherwise dropped, leaving the text as it was.
                            e.printStackTrace();
                        }
                    }
                }
        ).start();
    }

    /**
     * Builds one blocking request from the stored credentials, the current language and the
     * filtered strokes; it is called from the worker thread in recognizeInBackground.
     */
    public com.obbelix.sdk.OcrClient.RecognizeResult callOcrSdk() {
        com.obbelix.sdk.OcrClient.RecognizeRequest request = new com.obbelix.sdk.OcrClient.RecognizeRequest();

        RecognizeApiKeyBean apiKey = RecognizeApiKeyStore.getRecognizeApiKey(AIWriteApplication.Companion.getInstance());
        // Stored credentials are used only when both the id and the key are non-empty; otherwise
        // the fixed literals below are sent.
        if (apiKey != null && !TextUtils.isEmpty(apiKey.getApiId()) && !TextUtils.isEmpty(apiKey.getApiKey())) {
            //setting struct
            request.appId = apiKey.getApiId();
            request.key = apiKey.getApiKey();
        } else {
            //sample struct
            request.appId = "YOUR_APP_ID";
            request.key = "YOUR_API_KEY";
        }

        // language type: chi(中文) eng(英文)
        if (langChinese == language) {
            request.type = "chi";
        } else if (langEnglish == language) {
            request.type = "eng";
        } else {
            // Any language value other than the two codes falls back to Chinese.
            request.type = "chi";
        }

        // recognize stroke point
        request.strokes = strokeList.getPointStr();

        // The worker thread can block for up to 10000 ms, that is 10 s, waiting for a result.
        request.timeoutMillis = 10000;
        return com.obbelix.sdk.OcrClient.recognize(request);
    }

    /**
     * With unsaved text, back does not close the screen directly: the text is stored locally with
     * needUpload set, then uploaded, and the upload callback finishes the activity.
     */
    @Override
    public void onBackPressed() {
        if (edited) {
            RecognizeEntity entity = recognizeDao.getRecognizeByNoteId(noteId);
            if (entity == null) {
                entity = insertNewRecognizeEntity(noteId);
            } else {
                updateRecognizeEntity(entity);
            }
            uploadRecognize(this, entity);
        } else {
            super.onBackPressed();
        }

    }

    /**
     * Overwrites the record with the current text and language, stamps the current time and flags
     * it for upload.
     */
    private void updateRecognizeEntity(RecognizeEntity entity) {
        entity.setLanguage(String.valueOf(language));
        entity.setModifyTime(System.currentTimeMillis());
        entity.setNeedUpload(true);
        entity.setRecognizeResult(resultEdit.getText().toString());
        recognizeDao.update(entity);
    }


    /**
     * Used when the note has no record yet; it sets the same fields as the update path plus the
     * note id.
     */
    private RecognizeEntity insertNewRecognizeEntity(String noteId) {
        RecognizeEntity entity;
        entity = new RecognizeEntity();
        entity.setNoteId(noteId);
        entity.setLanguage(String.valueOf(language));
        entity.setModifyTime(System.currentTimeMillis());
        entity.setNeedUpload(true);
        entity.setRecognizeResult(resultEdit.getText().toString());
        recognizeDao.insert(entity);
        return entity;
    }

    /**
     * Copies the server copy into the local record; needUpload is false because the server already
     * holds this text.
     */
    private void updateRecognizeEntity(RecognizeEntity recognizeEntity, RecognizeGetBean recognizeUploadBean) {
        recognizeEntity.setLanguage(recognizeUploadBean.getLanguage());
        recognizeEntity.setModifyTime(parseRecgTime(recognizeUploadBean.getRecgTime()));
        recognizeEntity.setNeedUpload(false);
        recognizeEntity.setRecognizeResult(recognizeUploadBean.getRecgData());
        recognizeDao.update(recognizeEntity);
    }

    private RecognizeEntity insertNewRecognizeEntity(String noteId, RecognizeGetBean recognizeUploadBean) {
        RecognizeEntity recognizeEntity;
        recognizeEntity = new RecognizeEntity();
        recognizeEntity.setNoteId(noteId);
        recognizeEntity.setLanguage(recognizeUploadBean.getLanguage());
        recognizeEntity.setModifyTime(parseRecgTime(recognizeUploadBean.getRecgTime()));
        recognizeEntity.setNeedUpload(false);
        recognizeEntity.setRecognizeResult(recognizeUploadBean.getRecgData());
        recognizeDao.insert(recognizeEntity);
        return recognizeEntity;
    }

    // returns null when the server time is missing or not a number
    private static Long parseRecgTime(String recgTime) {
        try {
            // For "1234" this returns 1234L; a null or non-numeric string makes Long.valueOf throw
            // NumberFormatException, which is caught below.
            return Long.valueOf(recgTime);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * holds the strokes that remain after removing eraser strokes and the strokes they erased
     */
    public class StrokeList implements Serializable {

        /**
         * The filtered list, null until setStrokes runs.
         */
        private ArrayList<PenStroke> strokes;
        private Context mContext;

        public StrokeList(Context mContext) {
            this.mContext = mContext;
        }

        /**
         * filter handwrite strokes
         * 过滤掉橡皮笔的笔画和被橡皮擦到的笔画
         */

        private ArrayList<PenStroke> filterStrokes(ArrayList<PenStroke> strokes) {
            // 橡皮笔的笔画
            ArrayList<PenStroke> clearStrokes = new ArrayList<PenStroke>();
            // 显示的笔画
            ArrayList<PenStroke> drawStrokes = new ArrayList<PenStroke>();
            // Eraser strokes are only used for erasing and never appear in the returned list.
            for (PenStroke stroke : strokes) {
                // Splitting first lets each eraser stroke be tested against every drawn stroke,
                // whatever their order in the input.
                if (stroke.getAction() == PenStroke.ACTION_ERASER) {
                    clearStrokes.add(stroke);
                } else {
                    drawStrokes.add(stroke);
                }
            }
            for (PenStroke clearStroke : clearStrokes) {
                for (PenDot dot : clearStroke.getList()) {
                    // The eraser reach is half the dot's F value scaled by screen density; e.g. F
                    // of 4 on a screen of density 2.0 gives a radius of 4.
                    float clearDotRadius = dot.getF() * getScreenDensity() / 2;
                    // The index only moves on when the stroke is kept, because a removal shifts
                    // the next stroke into slot i.
                    for (int i = 0; i < drawStrokes.size(); ) {
                        PenStroke drawStroke = drawStrokes.get(i);
                        // A dot can only erase strokes on the same page and book.
                        if (clearStroke.getPage() == drawStroke.getPage()
                                && clearStroke.getBookId() == drawStroke.getBookId()) {
                            boolean isRemove = false;
                            for (PenDot point : drawStroke.getList()) {
                                if (drawStroke.getList().size() > 0
                                        && Math.sqrt(getDistance(dot, point)) <= clearDotRadius) {
                                    isRemove = true;
                                    break;
                                }
                            }
                            if (isRemove) {
                                drawStrokes.remove(drawStroke);
                            } else {
                                i++;
                            }
                        } else {
                            i++;
                        }
                    }
                }
            }

            return drawStrokes;

        }

        /**
         * Squared Euclidean distance in pen coordinates, kept as an int; e.g. (1,2) to (4,6) gives
         * 9 + 16 = 25.
         */
        private int getDistance(PenDot p1, PenDot p2) {
            return (p1.getX() - p2.getX()) * (p1.getX() - p2.getX()) +
                    (p1.getY() - p2.getY()) * (p1.getY() - p2.getY());
        }

        /**
         * Read again for every eraser dot, through the enclosing activity's window manager.
         */
        private float getScreenDensity() {
            DisplayMetrics dm = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(dm);
            return dm.density;
        }

        /**
         * @return the strokes list as String format
         */
        public String getPointStr() {
            // Writes each dot as "x y" with both coordinates times 100, dots joined by commas and
            // strokes by semicolons; e.g. dots (1,2),(3,4) then (5,6) give "100 200,300 400;500
            // 600".
            StringBuffer sb = new StringBuffer();
            // Requires setStrokes to have run, since strokes is null until then.
            for (int strokeIndex = 0; strokeIndex < strokes.size(); strokeIndex++) {
                PenStroke stroke = strokes.get(strokeIndex);
                if (stroke != null) {
                    List<PenDot> pod = stroke.getList();
                    for (int podIndex = 0; podIndex < pod.size(); podIndex++) {

                        sb.append(pod.get(podIndex).getX() * 100);

                        sb.append(" ");
                        sb.append(pod.get(podIndex).getY() * 100);

                        sb.append(",");
                    }
                    // remove last ','
                    if (sb.length() > 0) {
                        // Turns the trailing comma into the stroke separator.
                        sb.deleteCharAt(sb.length() - 1);
                        sb.append(";");
                    }
                }
            }
            // remove last ';'
            if (sb.length() > 0) {
                // Drops the final separator; an empty list, or one of only null strokes, yields an
                // empty string.
                sb.deleteCharAt(sb.length() - 1);
            }
            return sb.toString();
        }

        public ArrayList<PenStroke> getStrokes() {
            return strokes;
        }

        public void setStrokes(ArrayList<PenStroke> strokes) {
            // Filtering happens when the list is set, so getStrokes and getPointStr both see the
            // list without eraser strokes or erased ink.
            this.strokes = filterStrokes(strokes);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The language is picked from the locale before the layout is built: "en" selects English
        // and any other language Chinese, replacing any earlier menu choice.
        String language = getResources().getConfiguration().locale.getLanguage();
        this.language = "en".equals(language)?langEnglish:langChinese;
        // OCR runs by default when the caller does not pass this extra.
        final boolean needRecognize = getIntent().getBooleanExtra("need_recognize", true);
        setContentView(R.layout.hdr_main);
        super.onCreate(savedInstanceState);
        setToolbarStyle();
        setStatusBarOffset(R.color.color_00bad2);
        resultEdit = findViewById(R.id.hdr_result);
        noteId = getIntent().getStringExtra("arg_note_key");
        // A null or empty note id closes the screen before the database or pen cache is touched.
        if (TextUtils.isEmpty(noteId)) {
            finish();
            return;
        }

        recognizeDao = RoomAiWriterDatabase.getInstance(this).recognizeDao();

        // Opening the note makes it the pen cache's current note, which both this load and
        // loadStrokesAndRecognize read.
        PenCacheManager.getInstance().openNote(noteId, null);
        NoteCacheModel currentNote = PenCacheManager.getInstance().getCurrentNote();
        if (currentNote != null) {
            // This first load only checks that strokes exist; loadStrokesAndRecognize loads them
            // again before filtering.
            currentNote.loadStrokes(new Function1<ArrayList<PenStroke>, Unit>() {
                @Override
                public Unit invoke(ArrayList<PenStroke> strokes) {
                    // finish activity when no strokes found
                    if (strokes == null || strokes.size() < 1) {
                        ToastHelper
                                .showMidToast(HDRActivity.this,
                                        getString(R.string.toast_replay_empty_stroke));
                        finish();
                        return null;
                    }
                    if (needRecognize) {
                        loadStrokesAndRecognize();
                    } else {
                        loadSavedResult();
                    }
                    return null;
                }
            });
        }

        strokeView = findViewById(R.id.strokeview);
        strokeView.setDrawDotBg(false);
        // The stroke view draws the note from its own cache by id, separately from the stroke list
        // sent to OCR.
        strokeView.loadCache(noteId);

        copyButton = findViewById(R.id.copybutton);
        copyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Copies whatever the edit box currently holds, including unsaved edits.
                ClipboardUtil.copyToClipboard(resultEdit.getText().toString());
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_hdr_more, menu);

        String languageStr = "";
        // Any value other than the Chinese code shows the English title.
        if (language == langChinese) {
            languageStr = getString(R.string.toolbar_chinese);
        } else
            languageStr = getString(R.string.toolbar_english);

        // The first menu item shows the current language.
        menu.getItem(0).setTitle(languageStr);


        MenuItem item = menu.findItem(R.id.menu_more);
        SpannableString spanString = new SpannableString(item.getTitle());
        // The overflow entry's title is recoloured by wrapping it in a span over its whole length.
        spanString.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.clear_note_dialog_btn_text_color_left)), 0, spanString.length(), 0);
        item.setTitle(spanString);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Returns early, so choosing this entry neither rebuilds the menu nor re-runs OCR.
        if (id == R.id.menu_more) {
            return true;
        } else if (id == R.id.toolbar_chinese) {
            language = langChinese;
        } else if (id == R.id.toolbar_english) {
            language = langEnglish;
        }

        // Any other item, the language choices included, refreshes the language title and re-runs
        // OCR with the current language.
        invalidateOptionsMenu();
        loadStrokesAndRecognize();
        return super.onOptionsItemSelected(item);
    }
}
