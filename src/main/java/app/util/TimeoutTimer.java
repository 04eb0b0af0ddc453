/*
 * A countdown that only reports the timeout: when it runs out it calls onSpeechFinished with a
 * null intent on the given callback, and its ticks do nothing.
 */
package app.util;

import android.os.CountDownTimer;

import app.voice.SpeechManager.SpeechCallback;

/**
 * タイムアウト時にコールバックへ通知するタイマー。
 */
public class TimeoutTimer extends CountDownTimer {

    // クラス変数

    private SpeechCallback callback;

    public TimeoutTimer(SpeechCallback callback, long millisInFuture, long countDownInterval) {
        super(millisInFuture, countDownInterval);

        this.callback = callback;
    }

    /**
     * タイマーの終了時の処理。
     */
    @Override
    public void onFinish() {
        callback.onSpeechFinished(null);
    }

    /**
     * タイマーのインターバル。
     */
    @Override
    public void onTick(long arg) {}
}
