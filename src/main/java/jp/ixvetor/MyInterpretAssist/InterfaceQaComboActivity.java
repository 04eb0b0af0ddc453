/*
 * Presents a question whose answer is picked from a dropdown, optionally with a blank item that
 * switches to free typing. onStart splits two slash-separated lists out of pendingText:
 * source-language items for the spinner and target-language values paired with them by position.
 * The selection listener either copies the paired value into transText or sets needsTextEntry,
 * which translateAndSpeak reads to decide whether the translator must run.
 */
package jp.ixvetor.MyInterpretAssist;

import android.os.Bundle;
import android.speech.SpeechRecognizer;
import android.support.v4.content.res.ResourcesCompat;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import app.util.ColoredSpinnerAdapter;
import app.translate.AppUtils;

import java.util.ArrayList;

public class InterfaceQaComboActivity extends InterpretActivity  {
    /**
     * Spinner items in the source language; with useAltLists the first entry is an empty string
     * meaning free entry.
     */
    private String[] choices;
    /**
     * Target-language answers matched to choices by position, used only when its length equals
     * that of choices.
     */
    private String[] choiceValues;
    private boolean useAltLists = false;
    private Spinner comboSpinner;
    /**
     * True while the shown text has no ready translation, because the blank item is chosen or the
     * two lists differ in length.
     */
    private boolean needsTextEntry = false;

    /**
     * When a listed item was chosen, transText already holds its paired value, so the translator
     * is skipped.
     */
    @Override
    void translateAndSpeak() {
        updateSpeakerVisibility();
        if (needsTextEntry)
            translator.translateWithLocales(inputText.getText().toString(), srcLocale, dstLocale);
        if (currentSide != sideIndex) {
            speak(inputText.getText().toString());
        }
    }

    @Override
    public void onRecognitionResults(Bundle extras) {
        if (inputText == null)
            return;
        ArrayList<String> results = extras.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
        // Only the first recognition result is used. It goes into the text field only when
        // selectSpinnerItemFuzzy returns an empty string for it.
        if (results.size() > 0) {
            String input = results.get(0);
            if (AppUtils.selectSpinnerItemFuzzy(comboSpinner, input, true, true).isEmpty())
                inputText.setText(input);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        tag = "InterfaceQaComboActivity";
        selfActivity = this;

        // Start main layout
        setContentView(R.layout.activity_interface_qa_combo);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // On a restart the spinner and listener from the earlier start are kept.
        if (restarted)
            return;
        comboSpinner = findViewById(R.id.spCombo);
        // "AN" anywhere in formCode turns on the lists with a leading blank item.
        if (formCode != null && formCode.indexOf("AN") >= 0)
            useAltLists = true;
        inputText.setText(defaultSrcLang);
        transText.setText(defaultDstLang);
        if (!useAltLists) {
            // Example: source field "Yes/No" gives choices {"Yes", "No"}; the branch below gives
            // {"", "Yes", "No"}, and choiceValues gets the same leading blank so positions still
            // line up.
            choices = fieldAt(pendingText, AppUtils.getLanguageIndex(srcLocale)).split("/");
            choiceValues = fieldAt(pendingText, AppUtils.getLanguageIndex(dstLocale)).split("/");
        } else {
            choices = AppUtils.concatArrays(new String[]{""}, fieldAt(pendingText, AppUtils.getLanguageIndex(srcLocale)).split("/"));
            choiceValues = AppUtils.concatArrays(new String[]{""}, fieldAt(pendingText, AppUtils.getLanguageIndex(dstLocale)).split("/"));
        }

        ArrayAdapter<String> adapter = new ColoredSpinnerAdapter(getApplicationContext(), android.R.layout.simple_spinner_dropdown_item, choices);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        comboSpinner.setAdapter(adapter);
        AppUtils.selectSpinnerItem(comboSpinner, defaultSrcLang);
        comboSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                String selectedValue = (String) parent.getSelectedItem();
                if (!selectedValue.isEmpty()) {          // A non-blank item is selected
                    inputText.setHint("");
                    inputText.setEnabled(false);
                    inputText.setText(selectedValue);
                    // With a length mismatch, position cannot index choiceValues, so translation
                    // is left to the translator.
                    if (choiceValues == null || choiceValues.length != choices.length) {
                        needsTextEntry = true;
                    } else {
                        transText.setText(choiceValues[position]);
                        needsTextEntry = false;
                    }
                     AppUtils.setCompoundDrawablesWithBounds(inputText, null, null, ResourcesCompat.getDrawable(getResources(), R.drawable.pulldown, null), null, true);
                } else {
                    inputText.setHint(getResources().getString(getOtherLabelRes(srcLocale)));
                    inputText.setEnabled(true);
                    inputText.requestFocus();
                    AppUtils.setCompoundDrawablesWithBounds(inputText, ResourcesCompat.getDrawable(getResources(), R.drawable.editable, null), null, ResourcesCompat.getDrawable(getResources(), R.drawable.pulldown, null), null, true);
                    showKeyboard(inputText);
                    needsTextEntry = true;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }
}
