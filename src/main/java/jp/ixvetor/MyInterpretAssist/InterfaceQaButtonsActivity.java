/*
 * Shows the answers for blankCode as a grid of buttons, three per row, built from the fixedTexts
 * row found by that key. Tapping a button puts its source-language text in inputText. When the
 * source and destination option counts match, the tap also puts the paired answer in transText and
 * calls goForward. Otherwise mismatched is set and translateAndSpeak passes inputText to
 * translator. showTranslation writes a trimmed translation to transText and also calls goForward.
 */
package jp.ixvetor.MyInterpretAssist;

import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import jp.ixvetor.common.FontFitTextView;
import app.translate.AppUtils;

/**
 * 選択ボタンによる回答を表示
 */
public class InterfaceQaButtonsActivity extends InterpretActivity{
    private ScrollView buttonScroll;
    private LinearLayout buttonLayout;
    /**
     * Set in onStart when the option and answer counts differ. It then decides whether a tap fills
     * transText itself or leaves that to translateAndSpeak.
     */
    private boolean mismatched = false;

    @Override
    void translateAndSpeak() {
        // translateWithLocales gets the text only in the mismatched case, because only then has a
        // tap left transText without a paired answer.
        if(mismatched){  //不一致の場合、翻訳データに保存
            translator.translateWithLocales(inputText.getText().toString(), srcLocale, dstLocale);
        }
        if(state != sideIndex){
            speak(inputText.getText().toString());
        }
    }
    @Override
    protected void showTranslation(String string) {
        transText.setText(AppUtils.trimOrEmpty(string));
        goForward();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.tag = "InterfaceQaButtonsActivity";
        selfActivity = this;
        setContentView(R.layout.activity_interface_qa_buttons);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // When restarted is set, the rest is skipped, so the buttons are built only on a start
        // where it is false and are not added a second time.
        if (restarted) {
        	return;
        }

        buttonScroll = findViewById(R.id.svButtons);
        buttonLayout = findViewById(R.id.lnButtons);

        String option, answer;
        String[] options, answers;
        option = "-";
        answer = "-";

        // Column 2 of fixedTexts is matched against blankCode, and the other tab-separated columns are
        // read by locale index. If a row is too short for a locale, that value stays "-".
        String[] columns = AppUtils.findLineByKey(fixedTexts, 2, blankCode).split("\t");
        try {
            option = columns[AppUtils.getLanguageIndex(srcLocale)];
            answer = columns[AppUtils.getLanguageIndex(dstLocale)];
        } catch (IndexOutOfBoundsException e) {
            e.printStackTrace();
        }

        // An empty or "-" option builds no buttons, so the grid stays empty.
        if (!(option.isEmpty() || option.equals("-"))) {
            options = option.split("/");
            answers = answer.split("/");
            // With unequal counts, answers becomes an array of nulls as long as options.
            // answers[j] below then stays in range, and a tap only sets inputText.
            if (options.length != answers.length) {
                answers = new String[options.length];
                mismatched = true;
            }
            // The outer layout gets 12-pixel right and bottom margins, and each cell gets 12-pixel
            // left and top margins, so every button has a 12-pixel gap on each side.
            LinearLayout.MarginLayoutParams params = (LinearLayout.MarginLayoutParams) buttonLayout.getLayoutParams();
            params.setMargins(0, 0, 12, 12);
            buttonLayout.setLayoutParams(params);

            LinearLayout.LayoutParams weights = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT);
            weights.weight = 1;
            // Cells past the last option stay empty. With 4 options r is 1, so the loop makes five
            // cells: a full row of three, then a row with one button and one empty cell.
            int r = options.length % 3; //余りの数だけ空セルを追加
            FrameLayout cell; String opt="", ans="";
            for(int j=0;j< options.length + r;j++){
                boolean f = j< options.length;
                    LinearLayout row;
                // A new row starts at every multiple of three and gets id j/3. The next two cells
                // find the same row again by that id.
                if (j % 3 == 0) {
                    row = new LinearLayout(this);
                    row.setId(j/3);
                    row.setOrientation(LinearLayout.HORIZONTAL);
                    row.setWeightSum(3);
                    buttonLayout.addView(row);

                } else {
                    row = (LinearLayout) buttonLayout.findViewById(j / 3);
                }
                cell = new FrameLayout(this);
                    row.addView(cell,weights);

                FrameLayout.MarginLayoutParams cellParams = (FrameLayout.MarginLayoutParams)cell.getLayoutParams();
                // Cell height is 120 pixels.
                cellParams.height = 120;
                cellParams.setMargins(12, 12, 0, 0);
                cell.setLayoutParams(cellParams);
                if (f) {
                    opt = options[j];
                    ans = answers[j];

                    TextView b = new FontFitTextView(this, 40f, Color.BLACK);
                    cell.addView(b);
                    b.setMaxLines(2);
                    b.setBackgroundColor(getThemeColor(srcLocale,1));
                    b.setGravity(Gravity.CENTER);
                    b.setText(opt);
                    // opt and ans are reassigned on every pass, so the anonymous class cannot
                    // capture them directly. withTexts copies the current pair into the listener's
                    // own fields.
                    b.setOnClickListener(new View.OnClickListener() {
                        private String upper, lower;

                        public View.OnClickListener withTexts(String upper, String lower) {
                            this.upper = upper;
                            this.lower = lower;
                            return this;
                        }

                        @Override
                        public void onClick(View v) {
                            inputText.setText(upper);
                            // When mismatched, only inputText is set here, and transText is left
                            // for the translation.
                            if (!mismatched) {
                                transText.setText(lower);
                                goForward();
                            }
                        }
                    }.withTexts(opt, ans));
                }
            }
        }
    }
}
