/*
 * Wraps one TextToSpeech engine that speaks text in slash-separated segments, with a pause after
 * each segment. init creates the engine and remembers a locale. onInitStatus must then be called
 * from the engine's init listener to apply that locale, and shutdown releases the engine.
 * speakAndReturn speaks the text and, if setPendingIntent supplied an intent, posts a wait to
 * SpeechBaseActivity.handler that hands the intent to the callback once speech ends.
 * speakForBroadcast blocks its calling thread until speech ends and then calls onSpeakComplete.
 */
package app.voice;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.speech.tts.TextToSpeech;

import java.security.InvalidParameterException;
import java.util.Locale;

import app.translate.AppUtils;
import jp.ixvetor.MyInterpretAssist.SpeechBaseActivity;

public class SpeechManager {

// 文の区切りごとに挿入する無音の長さ(ミリ秒)
private static final int TTS_SILENT = 500;

/**
 * Static and replaced by each new instance, so it is bound to the looper of whichever thread built
 * the latest manager.
 */
public static Handler mainHandler;

private SpeechCallback callback;

private int lastStatus = -999;
private Locale currentLocale = null;
private Intent pendingIntent = null;

/**
 * Null until init and after shutdown; in that state speakSegments speaks nothing.
 */
public TextToSpeech tts = null;

public SpeechManager(SpeechCallback callback) {
    this.callback = callback;

    mainHandler = new Handler();
}

/**
 * Returns true once every segment and pause is queued. It returns false for no engine, null or
 * empty text, an unsupported locale, or any exception.
 */
private boolean speakSegments(String str, Locale locale, float rate, float pitch) {
    if (tts == null || str == null || str.isEmpty())
        return false;

    try {
        // 音声の出力を一度停止する
        if (tts != null && tts.isSpeaking()) {
            tts.stop();
        }

        // isLanguageAvailable returns negative codes for languages that are missing or not
        // supported.
        if (tts.isLanguageAvailable(locale) < 0) {
            return false;
        }

        // 言語の設定を行う
        if (tts.getLanguage() != locale) {
            AppUtils.debugLog("KOTextToSpeech", "mTTSObject.setLanguage(" + locale + ")");
            tts.setLanguage(locale);
        }

        // 話す速度を設定する
        tts.setSpeechRate(rate);

        // 音声のピッチを設定する
        tts.setPitch(pitch);

        // 全角スラッシュを区切りに統一する
        str = str.replace("／", " / ");

        // For example, "Hello／Goodbye" becomes "Hello / Goodbye" and splits into two segments; a
        // "/" without spaces around it is not a separator.
        String[] segments = str.split(" / ");

        for (int i = 0; i < segments.length; ++i) {
            String text = segments[i];
            text = AppUtils.flattenNewlines(locale, text);

            // Only the first segment flushes what the engine had queued; later segments, and every
            // pause, are appended behind it.
            int flush = i == 0 ? TextToSpeech.QUEUE_FLUSH : TextToSpeech.QUEUE_ADD;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                tts.speak(text, flush, null, "uid:myinterpretassist");
            } else {
                tts.speak(text, flush, null);
            }

            // The pause shrinks as the rate rises: rate 2.0 gives 250 ms and rate 0.5 gives 1000
            // ms. A rate of zero or less keeps 500 ms and avoids dividing by it.
            if (rate <= 0) {
                tts.playSilence(TTS_SILENT, TextToSpeech.QUEUE_ADD, null);
            } else {
                tts.playSilence((int) (TTS_SILENT / rate), TextToSpeech.QUEUE_ADD, null);
            }
        }

        return true;
    } catch (Exception ex) {
        return false;
    }
}

public void shutdown() {
    if (tts != null) {
        tts.shutdown();
        tts = null;
    }
}

public void init(Context context, TextToSpeech.OnInitListener listener, Locale locale) {
    currentLocale = locale;

    if (tts == null) {
        tts = new TextToSpeech(context, listener);
    }
}

public void onInitStatus(int status) {
    if (tts == null) {
        // Thrown when init has not yet created the engine.
        throw new InvalidParameterException("KOTextToSpeech()を初期化してから呼び出してください");
    }

    // 言語のセットを行う
    if (status == TextToSpeech.SUCCESS) {
        AppUtils.debugLog("KOTextToSpeech", "初期化 : " + currentLocale.toString());

        if (tts.isLanguageAvailable(currentLocale) >= 0) {
            tts.setLanguage(currentLocale);
        } else {
            AppUtils.debugLog("KOTextToSpeech", "Error SetLocale");
        }
    }
}

public void speakAndReturn(String str, Locale locale, Activity activity, float rate, float pitch) {
    AppUtils.debugLog("KOTextToSpeech", "SpeechText : " + str);

    boolean started = speakSegments(str, locale, rate, pitch);

    if (started) {
        // Runs on that handler's thread and waits there, polling every 100 ms, until speech stops.
        // The intent is cleared after delivery, so each intent is passed on only once.
        SpeechBaseActivity.handler.post(new Runnable() {
            @Override
            public void run() {
                if (pendingIntent != null) {

                    while (tts.isSpeaking()) {
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                            break;
                        }
                    }

                    callback.onSpeechFinished(pendingIntent);
                    pendingIntent = null;
                }
            }
        });
    }
}

public void speakForBroadcast(String str, Locale locale, Activity activity, float rate, float pitch) {
    AppUtils.debugLog("KOTextToSpeech", "speechTextForBroadcast : " + str);

    boolean started = speakSegments(str, locale, rate, pitch);

    if (started) {
        // Blocks the caller; an interrupt stops speech and skips onSpeakComplete.
        while (tts.isSpeaking()) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                tts.stop();
                return;
            }
        }

        callback.onSpeakComplete();
    }
}

public interface SpeechCallback {
    void onSpeakComplete();
    void onSpeechFinished(Intent intent);
}

public boolean isSpeaking() {
    return tts.isSpeaking();
}

public void setPendingIntent(Intent intent) {
    this.pendingIntent = intent;
}

@Override
protected void finalize() {
    // Releases the engine if the object is collected without shutdown having been called.
    shutdown();
}
}
