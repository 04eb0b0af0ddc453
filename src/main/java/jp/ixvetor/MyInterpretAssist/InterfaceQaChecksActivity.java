/*
 * Lets the user pick several answers from checkboxes, made from pendingText's source-locale field,
 * and add free text in otherInput. The picks are joined into inputText with a separator that
 * depends on the source language. Each change records in selectedIndex which part was touched: the
 * box's rank among checked boxes, -1 for an uncheck, or -2 for otherInput. speakTranslation
 * rewrites transText with "／" between parts and, when state equals sideIndex, speaks only the part
 * at that index. Box sizes follow the scroll view's width through resizeChecks.
 */
package jp.ixvetor.MyInterpretAssist;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.Editable;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.translate.AppUtils;

/**
 * 複数のチェックボックスにより選択
 */
public class InterfaceQaChecksActivity extends InterpretActivity {
    /**
     * Index of the part touched last: its rank among checked boxes, -1 after an uncheck, or -2
     * from otherInput. speakTranslation reads it.
     */
    private int selectedIndex;
    private ScrollView checkScroll;
    private GridLayout checkGrid;
    private String[] upperChoices, lowerChoices;
    private EditText otherInput;
    /**
     * Joins the parts in inputText: " / " for a non-Japanese source and "／" for Japanese. It is
     * also used to split defaultSrcLang.
     */
    private String separator;

    /**
     * Builds inputText from the texts of checked boxes in grid order, with otherInput's text last,
     * joined by separator. selectedIndex is stored before the early returns, so it changes even
     * when nothing is rebuilt. For example, with a Japanese source, boxes A and C checked and "x"
     * typed, the result is "A／C／x".
     */
    private void updateFromChecks(int index) {
        selectedIndex = index;
        if (upperChoices == null || upperChoices.length < 1) return;
        if (otherInput == null || otherInput.getText() == null || suppressTextWatch) return;

        StringBuffer sb = new StringBuffer();

        for(int i=0;i<checkGrid.getChildCount();i++) {
            final CheckBox box = ((CheckBox) checkGrid.getChildAt(i));
            if (box.isChecked()) {
                if (sb.length() > 0) {
                    sb.append(separator);
                }
                sb.append(box.getText());
            }
        }

        if (!(otherInput.getText().toString().isEmpty())) {
            if (sb.length() > 0) {
                sb.append(separator);
            }
            sb.append(otherInput.getText().toString());
        }

        inputText.setText(sb.toString());
    }
    /**
     * Stretches the grid to the scroll view's width and gives each box a third of the inner width
     * and a height of 64 pixels. With a width of 900 and padding of 30 on each side, a box is
     * (900-60)/3 = 280 pixels wide.
     */
    private void resizeChecks(){
        int max;
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) checkGrid.getLayoutParams();

        max = checkScroll.getWidth();
        layoutParams.width = max;
        for(int i=0;i<checkGrid.getChildCount();i++){
            final CheckBox box = ((CheckBox) checkGrid.getChildAt(i));
            box.setWidth((max-checkScroll.getPaddingLeft()-checkScroll.getPaddingRight())/3);
            box.setHeight(64);
        }
        // Grid height is the row count times the 64-pixel box height.
        layoutParams.height = checkGrid.getRowCount() * 64;
    }

    /**
     * Rewrites transText. It splits on "/", puts a space on both sides of each token that is not
     * an optional minus followed by digits, joins with "／" and trims. "red/12" builds " red ／12／",
     * then becomes "red ／12" once the last "／" is cut and the result trimmed.
     */
    private void formatAnswer()
    {
        String bunch = transText.getText().toString();
        if(bunch==null) return;
        if(bunch.isEmpty()) return;
        StringBuffer words = new StringBuffer();
        String[] tokens = bunch.split("/");
        Pattern p;
        for(String s:tokens){
            p = Pattern.compile("^[-]?[0-9]*$");
            Matcher m = p.matcher(s);
            if(!m.matches())
                words.append(" ");
            words.append(s);
            if(!m.matches())
                words.append(" ");
            words.append("／");
        }
        // A text made only of "/" characters splits into no tokens. This check keeps the cut from
        // running on an empty buffer.
        if(tokens.length>0)
            words.replace(words.length()-1,words.length(),"");
        transText.setText(words.toString().trim());
    }
    @Override
    void speakTranslation(){
        if(suppressTextWatch) return;
        if(inputText.getText()==null) return;
        if(inputText.getText().toString().isEmpty()) return;
        // The flag is raised while formatAnswer rewrites transText. Any re-entry into this method
        // or into updateFromChecks then returns at once.
        suppressTextWatch = true;
        formatAnswer();
        suppressTextWatch = false;

        if(state==sideIndex) {
            String bunch = transText.getText().toString();
            if(bunch==null) return;
            if(bunch.isEmpty()) return;

            String[] parts;
            String whole;
            // -1, an uncheck, speaks nothing.
            if(selectedIndex==-1) ;
            else{
                // formatAnswer joined the parts with "／" whatever the source language.
                parts = bunch.split("／");
                // A rank beyond the number of translated parts returns without speaking. Negative
                // indexes pass this check and are handled below.
                if(parts.length<=selectedIndex) return;
                if (selectedIndex == -2) {
                    // -2 came from otherInput, whose text updateFromChecks appends after all box
                    // texts.
                    whole = parts[parts.length - 1];
                } else if (selectedIndex == -3) {
                    whole = transText.getText().toString(); //実装未定
                } else {
                    if(selectedIndex<0) return;
                    whole = parts[selectedIndex];
                }
                speak(whole);
            }
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 入力の結果を受け取ります
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 2:
                    // Request code 2 carries text for the other-answer field in the "RESULT"
                    // extra, and it goes into otherInput.
                    fillInputText(otherInput, data.getStringExtra("RESULT"));
                    break;
            }
        }
    }


    @Override
    public void onConfigurationChanged(Configuration conf) {
        // Hides the keyboard, then resizes the boxes for either orientation before passing the
        // change on.
        hideKeyboard(fieldLayout);
        switch ( conf.orientation ) {
            case Configuration.ORIENTATION_LANDSCAPE:
                resizeChecks();
                break;
            case Configuration.ORIENTATION_PORTRAIT:
                resizeChecks();
                break;
            default:
        }
        super.onConfigurationChanged( conf );
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.tag = "InterfaceQaChecksActivity";
        selfActivity = this;
        setContentView(R.layout.activity_interface_qa_checks);
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (restarted) {
        	return;
        }

        checkScroll = findViewById(R.id.scCheck);
        checkGrid = findViewById(R.id.gdCheck);
        otherInput = findViewById(R.id.etInputOtherText);

        inputLabel.setText(getResources().getString(InterpretActivity.getOtherLabelRes(srcLocale)));

        if (!srcLocale.getLanguage().equals("ja")) {
            separator = " / ";
        } else {
            separator = "／";
        }
        // Each locale's field in pendingText holds the choices separated by "/". One checkbox is
        // made for each source choice.
        upperChoices = fieldAt(pendingText, AppUtils.getLanguageIndex(srcLocale)).split("/");
        lowerChoices = fieldAt(pendingText, AppUtils.getLanguageIndex(dstLocale)).split("/");

        for (int i = 0; i < upperChoices.length; i++) {
            final CheckBox box = new CheckBox(this);
            box.setText(upperChoices[i]);
            // The loop variable i changes on each pass and cannot be captured by the anonymous
            // class, so withPosition stores the box's position in the listener.
            box.setOnClickListener(new View.OnClickListener() {
                int position;
                @Override
                public void onClick(View view) {
                    // チェック済み項目の中での位置を求める。チェックが外れた場合は-1
                    int rank = -1;
                    // Counts checked boxes up to and including this one, so rank ends as the box's place
                    // among them. With boxes 0 and 2 checked, clicking box 2 gives 1.
                    for (int i = 0; i < checkGrid.getChildCount(); i++) {
                        final CheckBox box = ((CheckBox) checkGrid.getChildAt(i));
                        if (box.isChecked()) {
                            rank++;
                        }
                        if (i == position) {
                            if (!((CheckBox) view).isChecked()) {
                                rank = -1;
                            }
                            break;
                        }
                    }
                    updateFromChecks(rank);
                }

                public View.OnClickListener withPosition(int position) {
                    this.position = position;
                    return this;
                }
            }.withPosition(i));

            // Boxes fill rows of three, left to right. Box 3 raises the row count to 2, box 6
            // raises it to 3, and so on.
            int col = i % 3;
            if (col == 0) checkGrid.setRowCount(1 + (i / 3));
            GridLayout.LayoutParams layout = new GridLayout.LayoutParams();
            layout.rowSpec = GridLayout.spec(i / 3);
            layout.columnSpec = GridLayout.spec(col);
            checkGrid.addView(box, layout);
        }

        // Restores a saved answer. Each part of defaultSrcLang that, trimmed, equals a box text
        // checks that box, and the remaining parts are joined into otherInput. With boxes A and B,
        // a non-Japanese source and defaultSrcLang "A / x", A is checked and otherInput gets "x".
        if (defaultSrcLang != null && !defaultSrcLang.isEmpty()) {
            inputText.setText(defaultSrcLang);
            transText.setText(defaultDstLang);
            // While the flag is up, updateFromChecks and speakTranslation return at once as the
            // fields are filled.
            suppressTextWatch = true;
            final String[] array = defaultSrcLang.split(separator);
            StringBuffer sb = new StringBuffer();
            boolean nonCheck;
            for (String opt : array) {
                nonCheck = true;
                for (int j = 0; j < checkGrid.getChildCount(); j++) {
                    final CheckBox box = ((CheckBox) checkGrid.getChildAt(j));
                    if (opt.trim().equals(box.getText())) {
                        box.setChecked(true);
                        nonCheck = false;
                        break;
                    }
                }
                if (nonCheck) {
                    if (sb.length() > 0) {
                        sb.append(separator);
                    }
                    sb.append(opt);
                }
            }
            otherInput.setText(sb.toString().trim());
            suppressTextWatch = false;
        }

        otherInput.addTextChangedListener(new TextWatcher() {
            String before = "";

            @Override
            public void afterTextChanged(Editable editable) {
                // Compares the trimmed text with the text captured in beforeTextChanged, so edits
                // that only add or remove surrounding whitespace are ignored.
                if (editable.toString().trim().equals(before.trim()))
                    return;

                // 変換中の文字がある間は更新しない
                final int endPos = editable.length();
                boolean spanFound;
                boolean composing = false;
                Object spans[] = editable.getSpans(0, endPos, Object.class);
                if (spans != null) {
                    for (Object span : spans) {
                        spanFound = (editable.getSpanFlags(span) & Spanned.SPAN_COMPOSING) == Spanned.SPAN_COMPOSING;
                        if (spanFound)
                            composing = true;
                    }
                }
                // Only when no composing span is left is inputText rebuilt, with -2 marking
                // otherInput as the touched part.
                if (!composing) {
                    updateFromChecks(-2);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int j, int k) {
                before = charSequence.toString();
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int j, int k) {}
        });
        otherInput.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Returning true consumes every touch, so the field's own touch handling does not
                // run. Focus and the keyboard come only on ACTION_UP.
                if(motionEvent.getAction() == MotionEvent.ACTION_UP){
            		otherInput.requestFocus();
                    showKeyboard(view);
            	}
                return true;
            }
        });
        otherInput.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
                // Enter on key down rebuilds inputText and is consumed, so the field does not
                // handle it itself.
                if ((keyEvent.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
                    updateFromChecks(-2);
                    return true;
                }
                return false;
            }
        });
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Resizes the boxes to the scroll view's width whenever the window gains or loses focus.
        resizeChecks();
    }

}
