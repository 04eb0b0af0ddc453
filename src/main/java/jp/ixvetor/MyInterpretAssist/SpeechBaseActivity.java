/*
 * Base class for the screens. Subclasses set tag and selfActivity, call startRecognitionFor to
 * listen, and override whichever empty callbacks they need. At most one SpeechRecognizer is held:
 * each new recognition, and onDestroy, destroys the previous one. getDataId and getStorageDir give
 * the stored user_id and the app files directory to the SpeechManager and FileDownloadTask
 * callers.
 */
package jp.ixvetor.MyInterpretAssist;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;

import java.util.Locale;

import app.translate.AppUtils;
import app.voice.FileDownloadTask;
import app.voice.SpeechManager;
import app.voice.SpeechRecognitionListener;

/**
 * Base of the screens that speak, listen or download: speech recognition, the callbacks of
 * SpeechManager and FileDownloadTask, and the state they share.
 */
public class SpeechBaseActivity extends AppCompatActivity implements TextToSpeech.OnInitListener,
        SpeechManager.SpeechCallback, FileDownloadTask.DownloadCallback {
    /**
     * Runs SpeechManager's completion checks.
     */
    public static Handler handler;

    String tag = "SpeechBaseActivity";
    SpeechBaseActivity selfActivity = this;
    /**
     * Set once the activity comes back from being stopped; nothing in this class sets it back to
     * false.
     */
    boolean restarted = false;
    // 音声認識の状態 (0 待機, 1 準備完了, 2 入力中, 負の値はエラー)
    int state = 0;
    boolean recognizing = false;
    FileDownloadTask downloadTask;
    private SpeechRecognizer recognizer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The handler is static and replaced in every screen's onCreate; since it always uses the
        // main looper, whichever screen was created last owns it.
        handler = new Handler(Looper.getMainLooper());
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        restarted = true;
    }

    @Override
    protected void onDestroy() {
        // Released before super.onDestroy, so no recognizer outlives its screen.
        releaseRecognizer();
        super.onDestroy();
    }

    public void setState(int state) {
        this.state = state;
    }

    /**
     * Starts listening in the given language; results and errors come back through
     * SpeechRecognitionListener.
     */
    void startRecognitionFor(Locale locale) {
        // Destroying the earlier recognizer first means repeated presses of the voice button never
        // leave two recognizers listening.
        releaseRecognizer();
        recognizer = SpeechRecognizer.createSpeechRecognizer(this);
        recognizer.setRecognitionListener(new SpeechRecognitionListener(getResources(), this, locale));
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        // toLanguageTag gives "en" for Locale.ENGLISH, the value AnswerScreensTest reads from the
        // recognizer intent.
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, locale.toLanguageTag());
        intent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, getPackageName());
        recognizer.startListening(intent);
    }

    public void releaseRecognizer() {
        if (recognizer != null) {
            recognizer.destroy();
            recognizer = null;
        }
    }

    /**
     * Receives the recognition results. Screens without voice input have nothing to do.
     */
    public void onRecognitionResults(Bundle extras) {
    }

    /**
     * Follows the input volume. Screens without a voice button have nothing to do.
     */
    public void setVoiceButtonScale(float scale) {
    }

    /**
     * Colour of the given language: variant 0 tints the voice button, 1 fills answer buttons.
     */
    int getThemeColor(Locale locale, int variant) {
        // The index comes from AppUtils.getLanguageCode, so the ja, en, zh, ko order must follow
        // the codes it returns; a code outside 0 to 3 would throw.
        int[] colors;
        if (variant == 0) {
            colors = new int[]{R.color.voice_tint_ja, R.color.voice_tint_en, R.color.voice_tint_zh, R.color.voice_tint_ko};
        } else {
            colors = new int[]{R.color.answer_fill_ja, R.color.answer_fill_en, R.color.answer_fill_zh, R.color.answer_fill_ko};
        }
        return ContextCompat.getColor(this, colors[AppUtils.getLanguageCode(locale)]);
    }

    @Override
    public void onInit(int status) {
    }

    @Override
    public void onSpeakComplete() {
    }

    @Override
    public void onSpeechFinished(Intent intent) {
        // A null intent means nothing follows the speech, so the current screen stays.
        if (intent != null) {
            startActivity(intent);
        }
    }

    @Override
    public String getDataId() {
        // Returns null when no login is stored, whereas the splash reads the same key with an
        // empty default.
        return PreferenceManager.getDefaultSharedPreferences(this).getString("user_id", null);
    }

    @Override
    public String getStorageDir() {
        // MyInterpretMain reads FIXED_FILE back from this same directory.
        return getFilesDir().getPath();
    }

    @Override
    public void onFileReady(String outputPath) {
    }
}
