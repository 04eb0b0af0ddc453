/*
 * Offers a two-level choice. The upper spinner lists labels read from fixedTexts for each
 * "/"-separated item of pendingText, and the lower spinner lists the source-language options of
 * the chosen item. Choosing a lower option puts it in inputText and, when the option and answer
 * lists match in length, puts the paired destination answer in transText. The blank first upper
 * entry hides the lower spinner and enables free typing in inputText. upperOptions and
 * lowerOptions are indexed by upper spinner position, and restoreSelection uses defaultSrcLang to
 * preselect both spinners through savedSelection.
 */
package jp.ixvetor.MyInterpretAssist;

import android.os.Bundle;
import android.speech.SpeechRecognizer;
import android.support.v4.content.res.ResourcesCompat;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;

import app.translate.AppUtils;
import app.util.ColoredSpinnerAdapter;

/**
 * 2つのコンボボックスで選択
 */
public class InterfaceQaCombo2Activity extends InterpretActivity {
    private String[] upperItems, lowerItems;
    /**
     * Option and answer lists of the current upper item. selectLowerItem pairs them by index.
     */
    private String[] selectedLower, selectedAnswers;
    private ArrayList<String[]> upperOptions = new ArrayList<String[]>();
    private ArrayList<String[]> lowerOptions = new ArrayList<String[]>();
    private Spinner spinnerUpper;
    private EditText inputUpper;
    private TextView labelUpper;
    private Spinner spinnerLower;
    /**
     * Lower spinner position found by restoreSelection. It is never reset, so every later upper
     * change selects it again when the new list is long enough.
     */
    private int savedSelection = 0;

    /**
     * Puts the option text in inputText. transText gets the answer at the same index only when
     * both lists have the same length; otherwise it keeps its text. A null item changes nothing.
     */
    private void selectLowerItem(int index, String string) {
        if (string == null) return;
        if (selectedAnswers != null && selectedAnswers.length == selectedLower.length) {
            transText.setText(selectedAnswers[index]);
        }

        inputText.setText(string);
    }
    /**
     * Searches the upper lists in order for an option equal to defaultSrcLang. The first hit
     * stores its position in savedSelection and selects its upper item, whose listener then
     * applies savedSelection to the lower spinner. Without a hit, both default texts go straight
     * into the fields.
     */
    private void restoreSelection(){
        if(defaultSrcLang==null) return;
        boolean found = false;
        for(int upper=0;upper<upperOptions.size();upper++){
            int selected = 0;
            String[] options = upperOptions.get(upper);
            for(String option : options) {
                if (option.equals(defaultSrcLang)) {
                    savedSelection = selected;
                    found = true;
                    break;
                }
                selected++;
            }
            if(found){
                spinnerUpper.setSelection(upper);
                break;
            }
        }
        if(!found) {
            inputText.setText(defaultSrcLang);
            transText.setText(defaultDstLang);
        }
    }
    @Override
    public void onRecognitionResults(Bundle extras) {
        if(inputText == null) return;

        //音声入力の結果を受け取る
        boolean valid;
        ArrayList<String> results = extras.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);

        //先頭の単語の入力結果を取得
        if (results.size() > 0) {
            // Only the first recognition candidate is tried. It is taken only when
            // selectSpinnerItemFuzzy against the lower list returns an empty string.
            valid = AppUtils.selectSpinnerItemFuzzy(spinnerLower, results.get(0), true, true).isEmpty();
            if(valid) {
                inputText.setText(results.get(0));
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.tag = "InterfaceQaCombo2Activity";
        selfActivity = this;
        setContentView(R.layout.activity_interface_qa_combo2);
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (restarted) {
        	return;
        }
        spinnerUpper = findViewById(R.id.spComboUp);
        inputUpper = findViewById(R.id.etInputTextUp);
        labelUpper = findViewById(R.id.tvComboUp);
        spinnerLower = findViewById(R.id.spCombo);

        /*コンボボックスの生成*/
        scaleTextSize(labelUpper,textSizeScale*0.7f);
        scaleTextSize(inputUpper, textSizeScale+0.3f);

        String upperText = fieldAt(pendingText, AppUtils.getLanguageIndex(srcLocale));
        String lowerText = fieldAt(pendingText, AppUtils.getLanguageIndex(dstLocale));

        // The leading "/" makes entry 0 blank, so "a/b" gives "", "a", "b". The blank entry stands
        // for free input and takes the empty arrays added next. A later blank or "-" entry gets
        // empty arrays in the loop, so the option lists stay aligned with spinner positions.
        upperItems = ("/" + upperText).split("/");
        lowerItems = ("/" + lowerText).split("/");
        upperOptions.add(new String[]{});
        lowerOptions.add(new String[]{});
        for(int i=0;i<upperItems.length;i++) {
            if (upperItems[i].isEmpty() || upperItems[i].equals("-")) {
                if (i > 0) {
                    upperOptions.add(new String[]{});
                    lowerOptions.add(new String[]{});
                }
                continue;
            }

            // Each non-blank item is a key matched against column 2 of fixedTexts. Column 1
            // replaces the item as the upper spinner's label, and the source-locale column gives
            // the lower options. The destination-locale column gives the answers, or none when it
            // is empty or "-".
            String[] columns = AppUtils.findLineByKey(fixedTexts, 2, upperItems[i]).split("\t");  //menuKey
            String menuKey = columns[1];
            String upperOptionsSrc = columns[AppUtils.getLanguageIndex(srcLocale)];
            String upperOptionsDst = columns[AppUtils.getLanguageIndex(dstLocale)];
            String[] array = upperOptionsSrc.split("/");
            upperOptions.add(array);
            if(upperOptionsDst==null||upperOptionsDst.isEmpty()||upperOptionsDst.equals("-")){
                lowerOptions.add(new String[]{});
            }else {
                String[] array2 = upperOptionsDst.split("/");
                lowerOptions.add(array2);
            }
            upperItems[i] = menuKey;
        }

        ArrayAdapter<String> adapter = new ColoredSpinnerAdapter(getApplicationContext(), android.R.layout.simple_spinner_dropdown_item, upperItems);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerUpper.setAdapter(adapter);
        spinnerUpper.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            String string = (String) parent.getSelectedItem();
                boolean hasUpper = string!=null && !string.isEmpty();
                // A real upper item shows the lower spinner and disables inputText with the
                // pulldown icon, so input comes from the lower list. The blank entry hides the
                // spinner, enables inputText with the editable icon and focuses it for free
                // typing.
                if(hasUpper) {
                    spinnerLower.setVisibility(View.VISIBLE);
                    inputUpper.setHint("");
                    inputText.setEnabled(false);
                    AppUtils.setCompoundDrawablesWithBounds(inputText, null, null
                            , ResourcesCompat.getDrawable(getResources(), R.drawable.pulldown, null)
                            , null, true);
                } else {
                    spinnerLower.setVisibility(View.GONE);
                    inputUpper.setHint(getResources().getString(InterpretActivity.getOtherLabelRes(srcLocale)));
                    inputText.setEnabled(true);
                    inputText.requestFocus();
                    AppUtils.setCompoundDrawablesWithBounds(inputText, null, null
                            , ResourcesCompat.getDrawable(getResources(), R.drawable.editable, null)
                            , null, true);
                }
                inputUpper.setText(string);
                if(upperOptions!=null) {
                    // position indexes upperOptions and lowerOptions directly, which works because
                    // onStart kept both lists aligned with the spinner entries.
                    selectedLower = upperOptions.get(position);
                    if(lowerOptions!=null && lowerOptions.size()>0)
                        selectedAnswers = lowerOptions.get(position);
                    else
                        selectedAnswers = null;

                    ArrayAdapter<String> adapter = new ColoredSpinnerAdapter(getApplicationContext(), android.R.layout.simple_spinner_dropdown_item, upperOptions.get(position));
                    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    spinnerLower.setAdapter(adapter);
                    // A new lower adapter and listener replace the old ones on every upper
                    // selection.
                    spinnerLower.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                            String string = (String) parent.getSelectedItem();
                            selectLowerItem(position, string);
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> adapterView) {
                        }
                    });
                    // savedSelection is applied only when it is within the new list. Otherwise the
                    // new adapter's default selection stays.
                    if (spinnerLower.getAdapter().getCount() > savedSelection)
                        spinnerLower.setSelection(savedSelection);
                } else {
                    selectedLower = null;
                    selectedAnswers = null;
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {   }
        });

        // Runs after the upper listener is set, so the setSelection call in restoreSelection goes
        // through that listener.
        restoreSelection();
    }
}
