/*
 * Shows a broadcast announcement as four pairs of source and translated text (before, main,
 * continuing, after) and speaks them through the inherited speaker on background threads. onStart
 * fills the views once from intent extras and fixed texts and reads the repeat counts. Focus and
 * orientation changes size each view by its line count and attach tap-to-speak listeners. The play
 * dialog's button starts a chain: replayFromStart primes replayIndex, and each onSpeakComplete
 * call counts it down, builds the next passage and speaks it until the dialog closes. Tapped
 * playback, dialog replay and the stop confirmations share lastClickedIndex, speechThread and
 * voiceEnabled.
 */
package jp.ixvetor.MyInterpretAssist;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.content.res.ResourcesCompat;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import java.util.Locale;

import app.translate.AppUtils;

public class InterfaceBroadcastActivity extends ScenarioInquiryActivity {

    /**
     * The src views hold source-language text and the dst views the translation; Pre, Main, Con
     * and Pos hold the text before the announcement, the announcement itself, the in-progress text
     * and the closing text.
     */
    private TextView srcTextPre, dstTextPre, srcTextMain, dstTextMain, srcTextCon, dstTextCon, srcTextPos, dstTextPos;
    private Button testBc2Button, playButton;
    private String bcTextNo, replayText;
    private Thread speechThread;
    /**
     * replayIndex counts the dialog replay passes down from totalCount to -1; the three repeat
     * counts say how often the pre, continuing and after texts are appended within a pass.
     */
    private int replayIndex = 0, preRepeatCount = 0, totalCount = 1, dstConRepeatCount = 0, dstPosRepeatCount = 0;
    private Dialog playDialog;
    /**
     * Index (1 to 8) of the text view tapped last for speech; 0 means the play dialog was opened
     * last, and -1 means a tapped playback was stopped by a second tap.
     */
    private int lastClickedIndex = -1;
    /**
     * Read from preferences in onStart; when false, no speech thread is started and the replay
     * icons are not drawn.
     */
    boolean voiceEnabled = true;
    /**
     * Public and static, so it is reachable without a reference to this activity; replaced on each
     * first start.
     */
    public static Handler uiHandler;

    // 再生ダイアログを閉じる
    private void hideDialog() {
        // Does nothing before createPlayDialog has built the dialog.
        if (playDialog != null) playDialog.dismiss();
    }

    // 再生ダイアログの状態を更新して表示する
    private void updatePlayDialog() {
        if (playDialog != null) {

            TextView title = playDialog.findViewById(R.id.tvTitle);
            TextView playing = playDialog.findViewById(R.id.tvPlaying);

            // A positive index means speech started by tapping a text view may still be running,
            // so that thread is interrupted before the dialog opens.
            if (speechThread != null && lastClickedIndex > 0) speechThread.interrupt();

            // The playing state is shown only for a replay the dialog started itself (index 0 or
            // -1); a tapped playback that was just interrupted falls through to standby even if
            // the speaker still reports speaking.
            if (voiceEnabled && speechThread != null && speaker != null && speaker.isSpeaking() && lastClickedIndex <= 0) {
                playButton.setBackground(getResources().getDrawable(R.drawable.btn_play_stop));
                playDialog.setCancelable(false);
                title.setText(getString(R.string.msg_play_playing));
                playing.setText(getString(R.string.msg_play_stop));
            } else {
                playButton.setBackground(getResources().getDrawable(R.drawable.btn_play_start));
                playDialog.setCancelable(true);
                title.setText(getString(R.string.msg_play_standby));
                playing.setText(getString(R.string.msg_play_play));
            }
            // Resetting to 0 means the next tap on any text view (indexes 1 to 8) counts as a new
            // selection, never as a second tap.
            lastClickedIndex = 0;

            playDialog.show();
        }
    }

    // スレッドを生成して、テキストを音声で読み上げる
    private void speak(final String szText, final Locale locale) {
        // Each call replaces speechThread, so only the newest thread can be interrupted later.
        if (voiceEnabled) {
            speechThread = new Thread(new Runnable() {
                private String text;
                private Locale locale;
                // withArgs stores the arguments in the Runnable and returns it, so run() uses the
                // values passed to speak.
                private Runnable withArgs(String t, Locale l){ text = t; locale = l; return this; }
                @Override public void run() {
                    // Speed and pitch are read from preferences on every call and offset by 1.0: a
                    // stored "0.25" gives 1.25, and the default "0.0" gives 1.0.
                    speaker.speakForBroadcast(text, locale, InterfaceBroadcastActivity.this,
                            (float) (1.0 + Float.valueOf(PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString(getString(R.string.pref_key_main_voice_speech_speed), "0.0")))
                            , (float) (1.0 + Float.valueOf(PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString(getString(R.string.pref_key_main_voice_speech_pitch), "0.0")))
                    );
                }
            }.withArgs(szText, locale));
            speechThread.start();
        }
    }

    // レイアウトし直し（テキストのライン数変更に伴いレイアウトを変更）
    private void layoutTextViews() {
        // 固定文言テキストのレイアウト再設定
        setupReplayView(srcTextPre, 1, sourceLocale, 1);
        // Source views get scale 1 and translation views scale 2, so a translation box gets one
        // extra line of room; the last argument is the index a tap stores in lastClickedIndex.
        setupReplayView(dstTextPre, 2, destLocale, 2);
        setupReplayView(srcTextMain, 1, sourceLocale, 3);
        setupReplayView(dstTextMain, 2, destLocale, 4);
        setupReplayView(srcTextCon, 1, sourceLocale, 5);
        setupReplayView(dstTextCon, 2, destLocale, 6);
        setupReplayView(srcTextPos, 1, sourceLocale, 7);
        setupReplayView(dstTextPos, 2, destLocale, 8);
    }

    // テキストのレイアウトのセットアップ＆リプレイテキストビューの設定
    private void setupReplayView(TextView textView, int scale, Locale locale, int idx) {
        // テキストのライン数に合わせて枠のサイズ調整
        ViewGroup.LayoutParams lp = textView.getLayoutParams();
        // Blank text collapses the view to zero height and gets no icon or tap listener; a
        // listener attached by an earlier call is left as it is.
        if (textView.getText() == null || textView.getText().toString().trim().isEmpty()) {
            lp.height = 0;
        }
        else {
            // Height is (line count + scale + 1) text heights, using srcTextPos's size for every
            // view: 2 lines at scale 2 with a 30 px size give (2+2+1)*30 = 150 px. getLineCount is
            // 0 until the view has been laid out, which is why layout is redone when window focus
            // changes.
            lp.height = (textView.getLineCount() + scale + 1) * (int) srcTextPos.getTextSize();

            // 再生アイコン表示
            if (voiceEnabled)
                AppUtils.setCompoundDrawablesWithBounds(textView, null, null,
                        ResourcesCompat.getDrawable(getResources(), R.drawable.replayable, null), null, true
                );

            // タップ時の処理
            textView.setOnClickListener(new View.OnClickListener() {
                private Locale locale;
                private int idx;
                // Binds this view's locale and index into its own listener instance.
                private View.OnClickListener withArgs(Locale l, int i){ locale = l; idx = i; return this; }
                @Override public void onClick(View v) {
                    // A second tap on the view that is still speaking interrupts it and resets the
                    // index to -1; any other tap speaks the view's displayed text in that view's
                    // locale.
                    if (idx == lastClickedIndex && voiceEnabled && speechThread != null && speaker.isSpeaking()) {
                        speechThread.interrupt();
                        lastClickedIndex = -1;
                    }
                    else {
                        speak(((TextView) v).getText().toString(), locale);
                        lastClickedIndex = idx;
                    }
                }
            }.withArgs(locale, idx));
        }
    }

    // リプレイするテキストを作る
    private void buildReplayText() {
        // Passages are joined by " / ", and the text starts with one. With totalCount 3, the pass
        // at replayIndex 2 holds pre (repeated preRepeatCount times), main and continuing text;
        // index 1 holds main and continuing text; index 0 holds main and the after text.
        StringBuffer text = new StringBuffer();
        text.append("").append(" / ");

        // 音声案内開始前
        if ((replayIndex == totalCount - 1)
                && dstTextPre.getText() != null && !dstTextPre.getText().toString().trim().isEmpty()) {
            for (int i = 0; i < preRepeatCount; i++)
                text.append(dstTextPre.getText().toString()).append(" / ");
        }

        // 音声案内
        text.append(dstTextMain.getText().toString());

        // 続きの案内文
        if (replayIndex > 0) {
            // 対応中
            if (dstTextCon.getText() != null && !dstTextCon.getText().toString().trim().isEmpty()) {
                // Every pass except the last appends the continuing text dstConRepeatCount times;
                // a count of 0 leaves it out.
                for (int i = 0; i < dstConRepeatCount; i++)
                    text.append(" / ").append(dstTextCon.getText().toString());
            }
        }else {
            // 対応後
            if (dstTextPos.getText() != null && !dstTextPos.getText().toString().trim().isEmpty()) {
                // Only the last pass (replayIndex 0) appends the after text, dstPosRepeatCount
                // times.
                for (int i = 0; i < dstPosRepeatCount; i++)
                    text.append(" / ").append(dstTextPos.getText().toString());
            }
        }
        text.append(" / ");

        // Kept in a field because the replay thread in onSpeakComplete builds it and then reads it
        // on that same thread.
        replayText = text.toString();
    }

    @Override
    public void onSpeakComplete() {
        // replayFromStart makes the first call, and each further call uses up one pass. Traced
        // with totalCount 2: the index goes 2 → 1 and speaks pre, main and continuing text, then →
        // 0 and speaks main and after text, then → -1 and closes the dialog.
        replayIndex--;

        if (replayIndex < 0)
            hideDialog();
        else {
            // With voice off no thread starts, so replayIndex stays where it is until the next
            // call.
            if (voiceEnabled) {
                // Unlike speak(), speed and pitch come from the values cached in onStart, so
                // preference changes made later reach only tapped playback.
                speechThread = new Thread(new Runnable() {
                    @Override public void run() {
                        buildReplayText();
                        // Speed here is 1 + speechSpeed, the same as in speak().
                        speaker.speakForBroadcast(replayText, destLocale, InterfaceBroadcastActivity.this,
                                (float) (1.0 + speechSpeed)
                                , (float) (1.0 + speechPitch)
                        );
                    }
                });
                speechThread.start();
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Only landscape and portrait trigger a relayout; any other orientation value just passes
        // to super.
        switch (newConfig.orientation) {
            case Configuration.ORIENTATION_LANDSCAPE:
            case Configuration.ORIENTATION_PORTRAIT:
                layoutTextViews();
                break;
            default:
                break;
        }

        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // tag and selfActivity are inherited fields; selfActivity serves as the context for the
        // stop confirmation dialog.
        tag = "InterfaceBroadcastActivity";

        selfActivity = this;

        // The views are looked up in onStart, not here.
        setContentView(R.layout.activity_interface_broadcast);

    }

    // 再生停止するか確認ダイアログ
    private void confirmStopSpeech() {
        // The dialog cannot be cancelled, so the user must choose: OK interrupts the speech thread
        // and closes the play dialog, and Cancel leaves playback running. Neither choice continues
        // the navigation that opened the dialog.
        AlertDialog.Builder alert = new AlertDialog.Builder(selfActivity)
                .setTitle("音声再生停止確認")
                .setMessage("音声を再生中ですが、停止してもよろしいでしょうか？")
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) { speechThread.interrupt(); hideDialog(); }
                })
                .setNegativeButton("Cancel", null)
                .setCancelable(false);
        alert.show();
    }

    // 再生開始
    private void replayFromStart() {
        // Starting one above the pass count lets the decrement in onSpeakComplete land on
        // totalCount - 1, the pass that includes the pre text.
        replayIndex = totalCount;
        onSpeakComplete();
    }

    // 再生中なら停止確認
    private void confirmStopIfPlaying() {
        // Shows the confirmation only when voice is on, a speech thread exists and the speaker
        // reports speaking; otherwise the call does nothing.
        if (voiceEnabled && speechThread != null && speaker.isSpeaking()) confirmStopSpeech();
    }

    // リプレイダイアログを生成して、テキストビュー等の設定を行う
    private void createPlayDialog() {
        // Built only once; later calls keep the existing dialog and its button listener.
        if (playDialog == null) {
            playDialog = new Dialog(this);
            playDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
            View layout = inflater.inflate(R.layout.playing_dialog, null);
            playDialog.setTitle("サンプル");
            playDialog.setContentView(layout);

            WindowManager.LayoutParams layoutParams = playDialog.getWindow().getAttributes();
            DisplayMetrics dm = getResources().getDisplayMetrics();
            // Sized to half the screen in each dimension, using the display pixels at creation
            // time: 1080x1920 gives 540x960.
            layoutParams.width = (int)(0.5 * dm.widthPixels);
            layoutParams.height = (int)(0.5 * dm.heightPixels);
            playDialog.getWindow().setAttributes(layoutParams);
            playDialog.setCancelable(true);
            // playButton is shared with updatePlayDialog, which sets its background to match the
            // state.
            playButton = playDialog.findViewById(R.id.btnPlay);
            playButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    TextView title = playDialog.findViewById(R.id.tvTitle);
                    TextView playing = playDialog.findViewById(R.id.tvPlaying);

                    // A null or speaking speaker leads to the stop confirmation; otherwise the
                    // replay starts, and the dialog switches to its playing state and can no
                    // longer be cancelled.
                    if (speaker == null || speaker.isSpeaking())
                        confirmStopIfPlaying();
                    else {
                        replayFromStart();
                        v.setBackground(getResources().getDrawable(R.drawable.btn_play_stop));
                        playDialog.setCancelable(false);
                        title.setText(getString(R.string.msg_play_playing));
                        playing.setText(getString(R.string.msg_play_stop));
                    }
                }
            });
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            // Menu item id 0 closes the activity; every item still goes on to the superclass.
            case 0:
                this.finish();
                break;
            default:
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // When the base class marks a restart, all setup below is skipped, and the views, counts
        // and listeners from the first start are kept.
        if (restarted) return;

        // The no-argument Handler binds to the current thread's looper, which is the UI thread
        // here.
        uiHandler = new Handler();

        // リプレイダイアログの生成
        createPlayDialog();


        // コンポーネントの取得
        srcTextPre = findViewById(R.id.tvSrcTextPre);
        dstTextPre = findViewById(R.id.tvDstTextPre);
        srcTextMain = findViewById(R.id.tvSrcText);
        dstTextMain = findViewById(R.id.tvDstText);
        srcTextCon = findViewById(R.id.tvSrcTextCon);
        dstTextCon = findViewById(R.id.tvDstTextCon);
        srcTextPos = findViewById(R.id.tvSrcTextPos);
        dstTextPos = findViewById(R.id.tvDstTextPos);
        testBc2Button = findViewById(R.id.btnTestBc2);

        // 音声読み上げのオン／オフ
        voiceEnabled = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean(getString(R.string.pref_key_select_voice_speech_onoff), true);
        // With voice off, the test play button is disabled and its icons are removed, so the play
        // dialog cannot be opened.
        if (!voiceEnabled) {
            testBc2Button.setEnabled(false);
            testBc2Button.setCompoundDrawables(null,null,null, null);
        }

        // 引数の取得（シナリオ NO）
        bcTextNo = getIntent().getStringExtra("BC_TEXT_NO");


        // 原文側のテキストサイズを８０％に縮小
        scaleTextSize(srcTextPre, textSizeScale * 0.8f);
        scaleTextSize(dstTextPre, textSizeScale);
        scaleTextSize(srcTextMain, textSizeScale * 0.8f);
        scaleTextSize(dstTextMain, textSizeScale);
        scaleTextSize(srcTextCon, textSizeScale * 0.8f);
        scaleTextSize(dstTextCon, textSizeScale);
        scaleTextSize(srcTextPos, textSizeScale * 0.8f);
        scaleTextSize(dstTextPos, textSizeScale);


        //
        // 固定表示案内文の設定
        //
        // 案内回数の取得
        int[] bcNoAndCount = AppUtils.parseSizeSpec(bcTextNo, 0);

        // 音声案内文（原文／訳文）
        final String srcStr = getIntent().getStringExtra("SRC_TEXT");
        final String dstStr = getIntent().getStringExtra("DST_TEXT");

        // Element 1 of the spec at position 0 is the number of passes the dialog replay makes.
        totalCount = bcNoAndCount[1];


        // 案内文01（案内前）＆案内回数取得
        int[] preNoAndCount = AppUtils.parseSizeSpec(bcTextNo, 1);
        // Each fixed-text id selects a tab-separated line of fixedTexts by its column 0, and
        // pickLocalizedValue takes the entry for each locale from that line.
        String[] idSets = AppUtils.findLineByKey(fixedTexts, 0, String.valueOf(preNoAndCount[0])).split("\t");
        String preSrcStr = AppUtils.pickLocalizedValue(idSets, sourceLocale, true);
        String preDstStr = AppUtils.pickLocalizedValue(idSets, destLocale, true);
        // Element 0 of each spec is the fixed-text id, and element 1 is its repeat count.
        preRepeatCount = preNoAndCount[1];


        // 案内文02（案内中）＆案内回数取得
        int[] conNoAndCount = AppUtils.parseSizeSpec(bcTextNo, 2);
        idSets = AppUtils.findLineByKey(fixedTexts, 0, String.valueOf(conNoAndCount[0])).split("\t");
        String conSrcStr = AppUtils.pickLocalizedValue(idSets, sourceLocale, true);
        String conDstStr = AppUtils.pickLocalizedValue(idSets, destLocale, true);
        // Only the translated continuing and after texts are repeated; their source texts are
        // shown once.
        dstConRepeatCount = conNoAndCount[1];


        // 案内文03（案内後）＆案内回数取得
        int[] posNoAndCount = AppUtils.parseSizeSpec(bcTextNo, 3);
        idSets = AppUtils.findLineByKey(fixedTexts, 0, String.valueOf(posNoAndCount[0])).split("\t");
        String posSrcStr = AppUtils.pickLocalizedValue(idSets, sourceLocale, true);
        String posDstStr = AppUtils.pickLocalizedValue(idSets, destLocale, true);
        dstPosRepeatCount = posNoAndCount[1];


        // 固定表示案内文の設定
        srcTextPre.setText(Html.fromHtml(preSrcStr));
        // The fixed texts are parsed as HTML, so markup in them is rendered and not shown
        // literally.
        dstTextPre.setText(Html.fromHtml(preDstStr));
        srcTextCon.setText(Html.fromHtml(conSrcStr));
        dstTextCon.setText(Html.fromHtml(conDstStr));
        srcTextPos.setText(Html.fromHtml(posSrcStr));
        dstTextPos.setText(Html.fromHtml(posDstStr));


        // 音声案内文の設定
        String contentText = AppUtils.replaceDataPlaceholders(getIntent(), true, srcStr, true);
        contentText = AppUtils.replaceExtraPlaceholders(getIntent(), fixedTexts, true, contentText);
        String dstText = AppUtils.replaceDataPlaceholders(getIntent(), false, dstStr, true);
        dstText = AppUtils.replaceExtraPlaceholders(getIntent(), fixedTexts, false, dstText);
        srcTextMain.setText(Html.fromHtml(contentText));
        dstTextMain.setText(Html.fromHtml(dstText));

        // テスト再生ボタン
        testBc2Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opening the dialog interrupts any tapped playback and shows the dialog in its
                // current state.
                updatePlayDialog();
            }
        });

        // OKボタン
        nextButton.setOnClickListener(new View.OnClickListener() {
            // Navigation happens only when nothing is speaking; after confirming a stop, the user
            // must press the button again.
            @Override
            public void onClick(View view) {

                // 再生中なら停止確認
                if (voiceEnabled && speechThread != null && speaker.isSpeaking())
                    confirmStopSpeech();
                else {
                    goForward();
                    hideDialog();
                }
            }
        });

        // 戻るボタン
        backButton.setOnClickListener(new View.OnClickListener() {
            // The back button follows the same rule as OK: confirm a stop first, navigate only
            // when silent.
            @Override
            public void onClick(View view) {
                // 戻る処理
                if (voiceEnabled && speechThread != null && speaker.isSpeaking())
                    confirmStopSpeech();
                else {
                    goBack();
                    hideDialog();
                }
            }
        });

        // 音声読み上げ速度・ピッチ
        speechSpeed = Float.valueOf(PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString(getString(R.string.pref_key_main_voice_speech_speed), "0.0"));
        // Cached here for the dialog replay in onSpeakComplete, which adds 1.0 to each value.
        speechPitch = Float.valueOf(PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString(getString(R.string.pref_key_main_voice_speech_pitch), "0.0"));
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // Runs on every focus change, including when the play or confirmation dialog opens or
        // closes, so the views are resized and their tap listeners attached again each time.
        super.onWindowFocusChanged(hasFocus);

        // レイアウトし直し
        layoutTextViews();
    }
}
