/*
 * Receives speech recognizer events for a SpeechBaseActivity and turns them into state changes,
 * on-screen messages and recognizer release. Ready, beginning of speech and results move the
 * activity through states 1, 2 and 0, and sound level changes drive the voice button's scale.
 * Errors show a message and reset the state to idle. The exception is a MyInterpretMain activity,
 * which receives the negated error code as its state for codes not treated as failures. The
 * recognizer is released after every results or error event.
 */
package app.voice;

import android.content.res.Resources;
import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.SpeechRecognizer;

import java.util.Locale;

import app.translate.AppUtils;
import jp.ixvetor.MyInterpretAssist.MyInterpretMain;
import jp.ixvetor.MyInterpretAssist.R;
import jp.ixvetor.MyInterpretAssist.SpeechBaseActivity;

/**
 * 音声認識完了時のリスナ。
 */
public class SpeechRecognitionListener implements RecognitionListener {

    private static final String TAG = "ContentValues";

    // 音声認識の状態
    private static final int SPEECH_IDLE = 0;
    private static final int SPEECH_READY = 1;
    private static final int SPEECH_PLAY = 2;

    // クラス変数

    private SpeechBaseActivity activity;
    private Locale locale;
    private Resources resources;

    /**
     * 音声認識リスナーのコンストラクタ。
     */
    public SpeechRecognitionListener(Resources resources, SpeechBaseActivity activity, Locale locale) {
        this.resources = resources;
        this.activity = activity;
        this.locale = locale;
    }

    /**
     * 音声認識で発生したエラーを処理する。
     */
    @Override
    public void onError(int error) {
        // Codes without a case keep an empty message and isError false, the same as no-match and
        // speech timeout.
        String message = "";
        String func = "";

        // エラーのタイプに応じた処理を行う
        boolean isError = false;

        switch (error) {
            case SpeechRecognizer.ERROR_AUDIO:
                isError = true;
                func = "ERROR_AUDIO";
                message = resources.getString(R.string.msg_no_audio);
                break;
            case SpeechRecognizer.ERROR_CLIENT:
                isError = true;
                func = "ERROR_CLIENT";
                message = resources.getString(R.string.msg_no_client);
                break;
            case SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS:
                isError = true;
                func = "ERROR_INSUFFICIENT_PERMISSIONS";
                message = resources.getString(R.string.msg_no_permission);
                break;
            case SpeechRecognizer.ERROR_NETWORK:
                isError = true;
                func = "ERROR_NETWORK";
                message = resources.getString(R.string.msg_no_network);
                break;
            case SpeechRecognizer.ERROR_NETWORK_TIMEOUT:
                isError = true;
                func = "ERROR_NETWORK_TIMEOUT";
                message = resources.getString(R.string.msg_no_network);
                break;
            // No match and speech timeout mean nothing usable was heard, so neither counts as an
            // error and neither shows a message.
            case SpeechRecognizer.ERROR_NO_MATCH:
                func = "ERROR_NO_MATCH";
                break;
            case SpeechRecognizer.ERROR_RECOGNIZER_BUSY:
                isError = true;
                func = "ERROR_RECOGNIZER_BUSY";
                message = resources.getString(R.string.msg_no_busy);
                break;
            case SpeechRecognizer.ERROR_SERVER:
                isError = true;
                func = "ERROR_SERVER";
                message = resources.getString(R.string.msg_no_network);
                break;
            case SpeechRecognizer.ERROR_SPEECH_TIMEOUT:
                func = "ERROR_SPEECH_TIMEOUT";
                break;
        }

        AppUtils.debugLog(TAG, "SpeechRecognizer : " + func);

        if (activity instanceof MyInterpretMain) {
            if (isError) {
                AppUtils.showInformation(message, activity);

                activity.setState(SPEECH_IDLE);
            } else {
                // Negating keeps these codes apart from states 0 to 2: ERROR_NO_MATCH (7) becomes
                // -7 and ERROR_SPEECH_TIMEOUT (6) becomes -6.
                activity.setState(error * -1);
            }
        } else {
            // Only codes that have a message are shown; for the rest the screen simply returns to
            // idle.
            if (message != null && message.length() > 0) {
                AppUtils.showInformation(message, activity);
            }

            activity.setState(SPEECH_IDLE);
        }

        // 音声認識を一端終了する
        activity.releaseRecognizer();
        // MyInterpretMain keeps the state set above.
        if (!(activity instanceof MyInterpretMain)) activity.setState(SPEECH_IDLE);
    }

    /**
     * 音声認識の結果を処理する。
     */
    @Override
    public void onResults(Bundle extras) {
        // Results are handed over before release, so any state the activity sets while handling
        // them is then replaced by idle.
        activity.onRecognitionResults(extras);

        // 音声認識を一端終了する
        activity.releaseRecognizer();
        activity.setState(SPEECH_IDLE);
    }

    /**
     * 音声入力の開始時に状態を更新する。
     */
    @Override
    public void onBeginningOfSpeech() {
        // Moves to the playing state (2) once the user starts speaking.
        activity.setState(SPEECH_PLAY);
    }

    /**
     * 音声入力時に何もしない。
     */
    public void onBufferReceived(byte[] buffer) {}

    /**
     * 音声入力時に何もしない。
     */
    public void onEndOfSpeech() {}

    /**
     * 音声入力イベント関係に何もしない。
     */
    public void onEvent(int eventType, Bundle params) {}

    /**
     * Partial results are ignored; only onResults delivers recognized text.
     */
    public void onPartialResults(Bundle partialResults) {}

    public void onReadyForSpeech(Bundle params) {
        // State 1 means the recognizer is listening but no speech has begun.
        activity.setState(SPEECH_READY);
    }

    public void onRmsChanged(float rmsdB) {
        // Each sound level update from the recognizer is passed straight on as the button scale.
        activity.setVoiceButtonScale(rmsdB);
    }
}
