/*
 * Runs one interpreting step of a scenario: the user types or speaks a sentence, it is translated
 * between two locales, spoken aloud, and recorded when moving forward. onStart decides which side
 * gives the input by checking whether the other side's field already holds text, swaps the locales
 * to match, and wires all listeners. Text reaches inputText either from the keyboard or from
 * recognition results sent through SelectActivity and fillInputText. Each committed change runs
 * translateAndSpeak, whose Translator listener writes transText, and the transText watcher then
 * speaks it. goForward checks both fields and appends the text in sourceLocale to scenario before
 * handing over to the superclass.
 */
package jp.ixvetor.MyInterpretAssist;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.support.design.widget.FloatingActionButton;
import android.text.Editable;
import android.text.Spannable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import app.translate.AppUtils;
import app.translate.Translator;

public class InterpretActivity extends ScenarioInquiryActivity {// 通訳
    /**
     * Equals currentSide unless the other side's field already held text at onStart; in that case
     * it is the opposite of 0 or 1.
     */
    int sideIndex;// 入力を受け持つ側
    Translator translator;
    String defaultSrcLang, defaultDstLang;

    LinearLayout fieldLayout;// ヒントを表示する部分
    EditText inputText;// 入力
    TextView inputLabel;// 上の部分、たとえばさっきは何とおっしゃいましたか？
    TextView transText;// 訳文
    ImageView speakerIcon; // 音声出力
    FloatingActionButton voiceButton;// 音声入力
    Locale srcLocale, dstLocale;// ロケール、元、先
    int voiceTint;
    String pendingText;// 入力エリアの上の文言を含む定型文
    /**
     * Set while afterTextChanged rewrites inputText itself, so that the rewrite does not start
     * capitalizing and translation again.
     */
    boolean suppressTextWatch = false;
    /**
     * Changed only by showKeyboard and hideKeyboard; the inputText click uses it to toggle between
     * the two.
     */
    boolean keyboardShown = false;

    /**
     * Matches on the language code only, so zh_TW still maps to the zh string; any unknown
     * language falls back to English.
     */
    protected static int getOtherLabelRes(Locale lang) {//その他ボタン用
        switch (lang.getLanguage()) {
            case "ja":
                return R.string.msg_other_ja;
            case "en":
                return R.string.msg_other_en;
            case "zh":
                return R.string.msg_other_zh;
            case "ko":
                return R.string.msg_other_ko;
            default:
                return R.string.msg_other_en;
        }
    }

    /**
     * Uses the same lookup as getOtherLabelRes; the result is the caption shown above the input
     * when no Japanese hint applies.
     */
    protected static int getCaptionRes(Locale lang) {//回答用
        switch (lang.getLanguage()) {
            case "en":
                return R.string.caption_answer_en;
            case "ja":
                return R.string.caption_answer_ja;
            case "ko":
                return R.string.caption_answer_ko;
            case "zh":
                return R.string.caption_answer_zh;
            default:
                return R.string.caption_answer_en;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        tag = "BaseInterfaceQaActivity";
    }

    @Override
    public void setVoiceButtonScale(float scale) {//音声入力ボタンを大きくするメソッド
        // Grows the button only slightly with scale: scale 0 gives 1.4 + 2.12/32 ≈ 1.466, and
        // scale 1 gives 1.4 + 3.12/32 = 1.4975.
        float factor = (float) (1.4 + ((double) scale + 2.12) / 32);
        voiceButton.setScaleX(factor);
        voiceButton.setScaleY(factor);
    }

    @Override
    public void onRecognitionResults(Bundle extras) { //音声認識の結果から候補選択画面を開く
        // Each candidate becomes a one-entry map keyed by srcLocale's language key, which is the
        // format SelectActivity receives as LIST. Request code 2 brings the chosen text back
        // through onActivityResult.
        ArrayList<String> resultList = extras.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
        ArrayList<HashMap<String, String>> list = new ArrayList<>();
        for (String rslt : resultList) {
            HashMap<String, String> map = new HashMap<>();
            map.put(AppUtils.getLanguageKey(srcLocale), rslt);
            list.add(map);
        }
        Intent intent = new Intent(getApplicationContext(), SelectActivity.class);
        intent.putExtra("LIST", list);
        intent.putExtra("ARY_FIXED_TEXT", fixedTexts);
        intent.putExtra("SRC_LOCALE", srcLocale);
        intent.putExtra("DST_LOCALE", dstLocale);
        intent.putExtra("DISP_CANDIDATES", recogCandidatesEnabled);
        startActivityForResult(intent, 2);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        boolean useCandidatesMenu;
        // Results other than RESULT_OK, such as a cancelled picker, are ignored and leave
        // inputText untouched.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 2:// 候補選択後
                    // The picked sentence goes through fillInputText, whose setText fires the
                    // input watcher and so starts translation.
                    fillInputText(inputText, data.getStringExtra("RESULT"));
                    break;
                case 1://音声入力後
                    // Same hand-off as onRecognitionResults, except that the preference (default
                    // true) decides whether candidates are listed, rather than
                    // recogCandidatesEnabled.
                    ArrayList<String> results = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
                    SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
                    useCandidatesMenu = pref.getBoolean(this.getString(R.string.pref_key_select_voice_recog_candidates), true);
                    ArrayList<HashMap<String, String>> list = new ArrayList<>();
                    for (String rslt : results) {
                        HashMap<String, String> map = new HashMap<>();
                        map.put(AppUtils.getLanguageKey(srcLocale), rslt);
                        list.add(map);
                    }
                    Intent intent = new Intent(getApplicationContext(), SelectActivity.class);
                    intent.putExtra("LIST", list);
                    intent.putExtra("ARY_FIXED_TEXT", fixedTexts);
                    intent.putExtra("SRC_LOCALE", srcLocale);
                    intent.putExtra("DST_LOCALE", dstLocale);
                    intent.putExtra("DISP_CANDIDATES", useCandidatesMenu);
                    startActivityForResult(intent, 2);
                    break;
            }
        }
    }

    protected void showTranslation(String text) {//訳文欄に結果を入れる
        transText.setText(AppUtils.trimOrEmpty(text));
    }

    /**
     * Starts translating the current input; the result arrives through the Translator listener set
     * in onStart, not as a return value. When this screen answers the other side, the typed text
     * itself is spoken. Otherwise transText is spoken as it stands at this moment, and the
     * transText watcher speaks again once the new translation is written.
     */
    void translateAndSpeak() {// 翻訳し、発話する
        updateSpeakerVisibility();
        translator.translateWithLocales(inputText.getText().toString(), srcLocale, dstLocale);
        if (this.currentSide != sideIndex) {
            speak(inputText.getText().toString());
        } else {
            speak(transText.getText().toString());
        }
    }

    /**
     * Runs on each transText change and speaks only when input is on the current side, the same
     * condition as the else branch of translateAndSpeak.
     */
    void speakTranslation() {
        if (this.currentSide == sideIndex) {
            speak(transText.getText().toString());
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // On a restart, the views and listeners from the first start are kept, so nothing below
        // runs again.
        if (restarted) return;
        fieldLayout = findViewById(R.id.llField);
        inputLabel = findViewById(R.id.tvInputText);// 上のヒント
        inputText = findViewById(R.id.etInputText);//入力
        transText = findViewById(R.id.tvTransText);// 訳文
        speakerIcon = findViewById(R.id.ivSpeaker);// 発話用スピーカーアイコン
        voiceButton = findViewById(R.id.fabVoice);// 音声入力ボタン

        // If the other side's field holds real text (not empty and not emptyMarker), this screen
        // answers it and input moves to the other side. Otherwise that field is cleared and input
        // stays on the current side.
        if (dstText.getText() != null && dstText.getText().toString().length() >= 1 &&
                !dstText.getText().toString().equals(AppUtils.emptyMarker)) {
            if (this.currentSide == 0) {
                sideIndex = 1;
            } else {
                sideIndex = 0;
            }
        } else {
            sideIndex = this.currentSide;
            dstText.setText("");
            dstText.setCompoundDrawables(null, null, null, null);
        }
        // Locales follow the input side. When input comes from the other side it is in destLocale
        // and is translated into sourceLocale. dstTextView is the field whose tap replays its
        // text.
        if (sideIndex != this.currentSide) {
            srcLocale = destLocale;
            dstLocale = sourceLocale;
            dstTextView = dstText;
        } else {
            srcLocale = sourceLocale;
            dstLocale = destLocale;
            dstTextView = srcText;
        }
        voiceTint = getThemeColor(srcLocale, 0x00);// 音声入力色用
        // Sizes are relative to textSizeScale; for example, 1.0 gives 0.7 for the label, 1.3 for
        // the input and 1.7 for the translation.
        scaleTextSize(inputLabel, textSizeScale * 0.7f);
        scaleTextSize(inputText, textSizeScale + 0.3f);
        scaleTextSize(transText, textSizeScale + 0.7f);

        // The fixedTexts line is found by blankCode in key column 2; field 1 of that line is the
        // hint text.
        pendingText = AppUtils.findLineByKey(fixedTexts, 2, blankCode);
        String inpText = fieldAt(pendingText, 1);
        if (inputLabel != null) {// 上の部分
            // The hint is shown only for a Japanese source; other languages, or an empty hint, get
            // the generic caption for srcLocale.
            if (!inpText.isEmpty() && "ja".equals(srcLocale.getLanguage())) {// とりあえず
                // 日本語の時のみ用意
                inputLabel.setText(inpText);
            } else {
                inputLabel.setText(getResources().getString(getCaptionRes(srcLocale)));
            }
        }
        // The default-language extras are swapped the same way as the locales.
        if (sideIndex != this.currentSide) {
            defaultSrcLang = getIntent().getStringExtra("DST_DEFAULT");
            defaultDstLang = getIntent().getStringExtra("SRC_DEFAULT");
        } else {
            defaultSrcLang = getIntent().getStringExtra("SRC_DEFAULT");
            defaultDstLang = getIntent().getStringExtra("DST_DEFAULT");
        }
        translator = new Translator(selfActivity);
        translator.setListener(new Translator.ResultListener() {// 訳文欄に結果を入れる
            @Override
            public void onResult(String transText) {
                // On a nonzero error code the failure is only logged, and transText keeps its
                // previous text.
                if (translator.getErrorCode() != 0) {
                    AppUtils.debugLog(tag, "翻訳に失敗しました");
                } else {
                    showTranslation(transText);
                }
            }
        });
        dstTextView.setOnClickListener(new View.OnClickListener() {//タップしたとき読みあげる

            @Override
            public void onClick(View arg0) {
                String text = dstTextView.getText().toString();
                if (text == null || text.isEmpty()) return;
                speak(text);
            }
        });
        if (speakerIcon != null) {
            speakerIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    translateAndSpeak();
                }
            });
        }
        voiceButton.setBackgroundTintList(ColorStateList.valueOf(voiceTint));
        voiceButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Ignored while offline or while TTS is speaking, so a tap cannot start
                // recognition over spoken output.
                if (!AppUtils.isOnline(selfActivity) ||
                        isSpeaking()) return;
                // An ActivityNotFoundException from starting recognition is caught and dropped, so
                // the tap simply has no effect.
                try {
                    int currentState = state;
                    // 0、4、負の値なら認識開始、1、2なら認識を止める
                    if (currentState != 0 && currentState != 4 && currentState >= 0) {
                        // Any other state that reaches here (3, or above 4) leaves recognition as
                        // it is.
                        if (currentState == 1 || currentState == 2) {
                            // recognizing is raised only for the duration of releaseRecognizer.
                            recognizing = true;
                            releaseRecognizer();
                            recognizing = false;
                        }
                    } else {
                        startRecognitionFor(srcLocale);
                    }
                } catch (ActivityNotFoundException a) {
                }
            }
        });
        voiceButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // Unlike a tap, a long press starts recognition only from state 0 and does not
                // check TTS. It always returns true, so no click follows.
                if (!AppUtils.isOnline(selfActivity)) return true;
                try {
                    switch (state) {
                        case 0:
                            startRecognitionFor(srcLocale);
                            break;
                        case 1:
                        case 2:
                            recognizing = true;
                            releaseRecognizer();
                            recognizing = false;
                            break;
                    }
                } catch (ActivityNotFoundException a) {
                }
                return true;
            }
        });
        inputText.setOnFocusChangeListener(new EditText.OnFocusChangeListener() {//inputTextのフォーカスが変わったとき
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {//フォーカスがはずれているとき
                    hideKeyboard(v);
                }
            }
        });
        inputText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!keyboardShown) {
                    showKeyboard(v);
                } else {
                    hideKeyboard(v);
                }
            }
        });//inputTextを押したとき
        inputText.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                EditText et = (EditText) v;
                // Enter is consumed only on key down, so no newline is inserted. This setText is
                // not guarded by suppressTextWatch, so when capitalizing changes the text the
                // watcher runs translateAndSpeak as well.
                if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
                        (keyCode == KeyEvent.KEYCODE_ENTER)) {
                    et.setText(AppUtils.capitalizeForLocale(srcLocale, et.getText().toString()));
                    et.setSelection(et.getText().length());
                    translateAndSpeak();
                    return true;
                }
                return false;
            }
        });
        inputText.addTextChangedListener(new TextWatcher() {
            // Captured before each edit so that edits which only add or remove surrounding spaces
            // are skipped; for example, "hello" to "hello " does not translate again.
            String previousText = "";

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                previousText = s.toString();
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (suppressTextWatch) return;
                if (s.toString().trim().equals(previousText.trim())) return;
                boolean isComposing = false;
                // While an input method still holds a composing span, such as unconverted kana,
                // translation waits until the text is committed.
                Object[] spans = s.getSpans(0, s.length(), Object.class);
                if (spans != null) {
                    for (Object span : spans) {
                        if ((s.getSpanFlags(span) & Spannable.SPAN_COMPOSING) == Spannable.SPAN_COMPOSING) {
                            isComposing = true;
                            break;
                        }
                    }
                }
                if (!isComposing) {
                    // Only setText needs the guard; setSelection does not change the text, so it
                    // does not reach the watcher.
                    suppressTextWatch = true;
                    inputText.setText(AppUtils.capitalizeForLocale(srcLocale, inputText.getText().toString()));
                    suppressTextWatch = false;
                    inputText.setSelection(inputText.getText().length());
                    translateAndSpeak();
                }
            }
        });
        transText.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
            }

            public void afterTextChanged(Editable s) {
                speakTranslation();
            }
        });
        nextButton.setOnClickListener(new View.OnClickListener() {// 次へ
            public void onClick(View v) {
                goForward();
            }
        });
        backButton.setOnClickListener(new View.OnClickListener() {// 戻る

            @Override
            public void onClick(View v) {
                goBack();
            }
        });
    }

    /**
     * Both the input (ignoring surrounding spaces) and the translation must be non-empty.
     * Otherwise a message in srcLocale's language is shown and goForward stops; languages other
     * than the four listed get the Japanese message.
     */
    boolean validateInput() {// 入力のバリデーション
        Editable editable = inputText.getText();
        if (editable == null || inputText.getText().toString().trim().isEmpty() ||//前後にスペースが入っている場合も含む
                transText.getText() == null || transText.getText().toString().isEmpty()) {
            String toastMsg;
            switch (srcLocale.getLanguage()) {
                case "ja":
                    toastMsg = "回答を入力してください";
                    break;
                case "ko":
                    toastMsg = "회답을 입력해 주세요";
                    break;
                case "en":
                    toastMsg = "The entry of this item is necessary.";
                    break;
                case "zh":
                    toastMsg = "请输入回答";
                    break;
                default:
                    toastMsg = "回答を入力してください";
            }
            AppUtils.showInformation(toastMsg, selfActivity);
            return false;
        }
        return true;
    }

    @Override
    protected void goForward() {// 次へ押下時

        if (!validateInput()) return;
        // The header line is found in fixedTexts by flowCode in key column 6, and
        // findMatchingValue derives the entry from that header and the answer.
        String header = AppUtils.findLineByKey(fixedTexts, 6, flowCode);// 履歴に項目へ追加する際のヘッダ部分を取得
        // The answer passed is always the sourceLocale text: transText when input came from the
        // other side, since that was translated into sourceLocale, and inputText otherwise.
        String entry = AppUtils.findMatchingValue(header,
                (sideIndex != this.currentSide) ? transText.getText().toString() :
                        inputText.getText().toString());
        // Null, empty or noValueMarker results are not added to scenario or branchScenarios.
        if (entry != null && !entry.isEmpty() && !entry.equals(AppUtils.noValueMarker)) {
            scenario += entry;
            // branchScenarios is created when the first entry is recorded.
            if (branchScenarios == null) branchScenarios = new ArrayList<>();
            branchScenarios.add(entry);
        }
        // Runs even when no entry was recorded.
        super.goForward();
    }

    void updateSpeakerVisibility() {
        if (speakerIcon == null) return;
        // INVISIBLE keeps the icon's layout space, so the row does not shift as text appears.
        if (inputText == null || !this.speechEnabled ||
                inputText.getText().toString().trim().isEmpty()) {
            speakerIcon.setVisibility(View.INVISIBLE);
            return;
        }
        speakerIcon.setVisibility(View.VISIBLE);
    }

    void hideKeyboard(View v) {
        InputMethodManager imeManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imeManager.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        keyboardShown = false;
    }

    /**
     * Null or blank text leaves the field as it is. The update is posted to the field's message
     * queue, so it runs after the current callback, for example after onActivityResult returns.
     * Its setText drives the input watcher and translation.
     */
    void fillInputText(EditText editText, String text) {
        if (editText == null) return;
        if (text == null || text.trim().isEmpty()) return;
        editText.post(new TextFieldUpdater() {
            @Override
            public void run() {
                editText.setText(text);
                hideKeyboard(editText);
            }
        }.configure(editText, text));
    }

    void showKeyboard(View v) {
        InputMethodManager imeManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imeManager.showSoftInput(v, InputMethodManager.SHOW_IMPLICIT);
        keyboardShown = true;
    }

    boolean isSpeaking() {
        // Checks speaker and its tts for null, so it can be called before speech is set up.
        return (speaker != null && speaker.tts != null && speaker.tts.isSpeaking());
    }

    @Override
    String getResultText() {//入力側に応じて入力文または訳文を取得
        // Returns the destLocale text: inputText when input came from the other side (srcLocale is
        // then destLocale), and transText otherwise.
        return (sideIndex != this.currentSide) ? inputText.getText().toString() :
                transText.getText().toString();
    }

    @Override
    String getTransText() {//入力側に応じて訳文または入力文を取得
        // The inverse of getResultText: always the sourceLocale text, the same choice goForward
        // records.
        return (sideIndex != this.currentSide) ? transText.getText().toString() :
                inputText.getText().toString();
    }
}
