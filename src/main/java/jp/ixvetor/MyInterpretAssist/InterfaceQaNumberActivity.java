/*
 * Builds a numeric question-and-answer screen from a tab-separated template line in fixedTexts and
 * a "/"-separated list of number options in pendingText, one template and one option list per
 * language column. Choosing a spinner item puts that number into the source template (inputText)
 * and the option at the same index into the destination template (transText). When the lists
 * differ in length, pendingSecondUpdate is set and translateAndSpeak translates inputText instead.
 * The checkbox decides whether the brace-wrapped placeholder word appears in both texts, and
 * speech results set both the checkbox and the spinner.
 */
package jp.ixvetor.MyInterpretAssist;

import android.os.Bundle;
import android.speech.SpeechRecognizer;
import android.support.v4.content.res.ResourcesCompat;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.translate.AppUtils;
import app.util.ColoredSpinnerAdapter;

public class InterfaceQaNumberActivity extends InterpretActivity {

	/**
	 * Null until onStart runs, which is why onRecognitionResults checks it before selecting.
	 */
	private Spinner spinner;
	private CheckBox aboutCheckBox;
	
	private String[] firstOptions;
	private String[] secondOptions;
	
	/**
	 * Set when transText could not be built from secondOptions by index, so translateAndSpeak
	 * sends inputText to the translator instead.
	 */
	private boolean pendingSecondUpdate = false;
	
	private String firstTemplate = "";
	private String secondTemplate = "";
	/**
	 * Includes the surrounding braces; the visible word is always taken as substring(1, length-1),
	 * which assumes a match of at least two characters.
	 */
	private String placeholder = "";               // placeholder for first template
	private String secondPlaceholder = "";         // placeholder for second template
	private String firstNumber = "";
	private String secondNumber = "";
	
	/**
	 * Copies the text between matches unchanged and passes each matched number through
	 * formatNumber, e.g. "1000 yen" becomes "1,000 yen"; null or empty input is returned as is.
	 */
	private String formatNumbersInText(String numbersInText) {
		if (numbersInText == null || numbersInText.isEmpty()) {
			return numbersInText;
		}
		
		StringBuffer buff = new StringBuffer();
		Pattern pattern = Pattern.compile("[0-9,]*[0-9]+(\\.[0-9]+)*");		// 3桁区切りの数値を正規表現で定義
		Matcher matcher = pattern.matcher(numbersInText);
		
		int i = 0;
		
		// The pattern needs at least one digit, so a match is never empty and i always moves
		// forward, which ends the loop.
		while(matcher.find(i)) {
			buff.append(numbersInText.substring(i, matcher.start()));
			buff.append(formatNumber(matcher.group()));
			i = matcher.end();
		}
		
		// Appends whatever follows the last number, or the whole text when nothing matched.
		if(i < numbersInText.length()) {
			buff.append(numbersInText.substring(i));
		}
		
		return buff.toString();
	}
	/**
	 * Only values that Integer.parseInt accepts are grouped, so "12345" becomes "12,345" using the
	 * default locale's separator, while "1,000", "2.5" or values outside int range come back
	 * unchanged.
	 */
	private String formatNumber(String number) {
		if (number == null || number.isEmpty()) {
			return number;
		}
		
		String numberString = number;
		
		int intVal;
		try {
			intVal = Integer.parseInt(numberString);
			numberString = String.format("%,d",intVal);
		} catch (Exception e) {
			return numberString;
		}
		
		return numberString;
	}
	/**
	 * Used with defaultSrcLang during setup. Empty, null or "-" ticks the checkbox and selects
	 * nothing; otherwise the checkbox follows whether the bare placeholder word occurs in the
	 * text, and the first number found selects the spinner item.
	 */
	private void applyRecognizedText(String text) {
		if (text == null || text.isEmpty() || text.equals("-")) {
			aboutCheckBox.setChecked(true);
			return;
		}
		if (!placeholder.isEmpty()) {
			if (text.indexOf(placeholder.substring(1, placeholder.length()-1)) >= 0) {
				aboutCheckBox.setChecked(true);
			}
			else {
				aboutCheckBox.setChecked(false);
			}
		}
		else {
			aboutCheckBox.setChecked(false);
		}
		
		Pattern pattern = Pattern.compile("[0-9,]*[0-9]+(\\.[0-9]+)*");		// 3桁区切りの数値を正規表現で定義
		Matcher matcher = pattern.matcher(text);
		
		if (matcher.find()) {
			AppUtils.selectSpinnerItem(spinner, matcher.group());
		}
	}
	/**
	 * Drops the placeholder or replaces it with its bare word, then replaces every occurrence of
	 * the template's first number with num. For example, "It is {about} 10 km" with isAbout true
	 * and num "1500" gives "It is about 1,500 km". Spinner items are already grouped, so
	 * formatNumber leaves them unchanged here.
	 */
	private void updateFirstText(boolean isAbout, String num) {
		String firstTemp;
		// With no placeholder in the template there is no word to add.
		if (!isAbout || placeholder.isEmpty()) {
			firstTemp =  firstTemplate.replace(placeholder, "");
		}
		else {
			firstTemp =  firstTemplate.replace(placeholder, placeholder.substring(1, placeholder.length()-1));
		}
		Pattern pattern = Pattern.compile("[0-9,]*[0-9]+(\\.[0-9]+)*");		// 3桁区切りの数値を正規表現で定義
		Matcher matcher = pattern.matcher(firstTemp);
		
		if (matcher.find()) {
			firstTemp = firstTemp.replace(matcher.group(), formatNumber(num));
		}
		
		inputText.setText(firstTemp);
	}
	/**
	 * Same steps as updateFirstText on the destination template, but num is inserted as given
	 * because secondOptions were grouped in onStart.
	 */
	private void updateSecondText(boolean isAbout, String num) {
		String secondTemp;
		if (!isAbout || secondPlaceholder.isEmpty()) {
			secondTemp =  secondTemplate.replace(secondPlaceholder, "");
		}
		else {
			secondTemp =  secondTemplate.replace(secondPlaceholder, secondPlaceholder.substring(1, secondPlaceholder.length()-1));
		}
		Pattern pattern = Pattern.compile("[0-9,]*[0-9]+(\\.[0-9]+)*");		// 3桁区切りの数値を正規表現で定義
		Matcher matcher = pattern.matcher(secondTemp);
		
		if (matcher.find()) {
			secondTemp = secondTemp.replace(matcher.group(), num);
		}
		
		transText.setText(secondTemp);
	}
	@Override
	void translateAndSpeak() {
		// The translator runs only when transText was not filled from secondOptions. Speaking then
		// picks inputText or transText depending on whether currentSide matches sideIndex.
		if (pendingSecondUpdate) {
			updateSpeakerVisibility();
			translator.translateWithLocales(inputText.getText().toString(), srcLocale, dstLocale);
		}
		if (currentSide != sideIndex) {
			speak(inputText.getText().toString());
		}
		else {
			speak(transText.getText().toString());
		}
	}
	@Override
	public void onRecognitionResults(Bundle extras) {
		ArrayList<String> list = extras.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
		if (list.size() <= 0) {
			return;
		}
		if (!placeholder.isEmpty()) {
			if (list.get(0).indexOf(placeholder.substring(1, placeholder.length()-1)) >= 0) {
				aboutCheckBox.setChecked(true);
			}
			else {
				aboutCheckBox.setChecked(false);
			}
		}
		else {
			aboutCheckBox.setChecked(false);
		}
		if (spinner == null) {
			return;
		}
		AppUtils.selectSpinnerItemFuzzy(spinner, formatNumbersInText(AppUtils.convertNumeralsInText(list.get(0))), true, true);
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// tag and selfActivity are set for InterpretActivity. The layout is inflated here so that
		// the findViewById calls in onStart can find their views.
		tag = "InterfaceQaNumberActivity";
		selfActivity = this;
		setContentView(R.layout.activity_interface_qa_number);
	}
	@Override
	protected void onStart() {
		super.onStart();
		// On a restart the views, options and listeners built below are kept, so the setup runs
		// only once.
		if (restarted) {
			return;
		}
		
		spinner = findViewById(R.id.spCombo);
		aboutCheckBox = findViewById(R.id.ckAbout);
		
		// Each tab-separated column holds the template for one language, picked by the language
		// index of the locale. A missing column leaves that template empty.
		String templateLine = AppUtils.findLineByKey(fixedTexts, 4, blankCode);
		String[] templateColumns = templateLine.split("\t");
		int index = AppUtils.getLanguageIndex(srcLocale);
		if (templateColumns.length > index) {
			firstTemplate = templateColumns[index];
		}
		// 選択される数値を第２リストの同インデックスにセットするためにsecondTemplateを作る
		index = AppUtils.getLanguageIndex(dstLocale);
		if (templateColumns.length > index) {
			secondTemplate = templateColumns[index];
		}
		// placeholder を作る
		Pattern pattern = Pattern.compile("\\{[^A-Z]+\\}"); // Stop when you get uppercase.
        Matcher firstMatcher = pattern.matcher(firstTemplate);
        Matcher secondMatcher = null;
		if (firstMatcher.find()) {
			placeholder = firstMatcher.group();
			secondMatcher = pattern.matcher(secondTemplate);
	        if (secondMatcher.find()) {
	        	secondPlaceholder = secondMatcher.group();
	        }
	        aboutCheckBox.setVisibility(View.VISIBLE);
	        aboutCheckBox.setText(placeholder.substring(1, placeholder.length()-1)); // remove { and }
		}
		else {
			aboutCheckBox.setVisibility(View.GONE);
		}
		
		// 数値(\d)のみを抜き出したパターンを定義
        Pattern numberPattern = Pattern.compile("[0-9,]*[0-9]+(\\.[0-9]+)*");		// 3桁区切りの数値を正規表現で定義
        Matcher firstNumberMatcher = numberPattern.matcher(firstTemplate);
        
        Matcher secondNumberMatcher = null;
		if (firstNumberMatcher.find()) {
			firstNumber = firstNumberMatcher.group();
			secondNumberMatcher = numberPattern.matcher(secondTemplate);
	        if (secondNumberMatcher.find()) {
	        	secondNumber = secondNumberMatcher.group();
	        }
		}
		// The options are paired by index across languages, e.g. "1000/2000" gives
		// {"1,000","2,000"}, so position n in the spinner maps to secondOptions[n] only when both
		// lists have the same length.
		firstOptions = fieldAt(pendingText, AppUtils.getLanguageIndex(srcLocale)).split("/");
		secondOptions = fieldAt(pendingText, AppUtils.getLanguageIndex(dstLocale)).split("/");
		for (int i = 0; i < firstOptions.length; i++) {
			firstOptions[i] = formatNumber(firstOptions[i]);
		}
		for (int i = 0; i < secondOptions.length; i++) {
			secondOptions[i] = formatNumber(secondOptions[i]);
		}
		
		ArrayAdapter<String> adapter = new ColoredSpinnerAdapter(getApplicationContext(),
				android.R.layout.simple_spinner_dropdown_item, firstOptions);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		
		spinner.setAdapter(adapter);
		
		// The default value is grouped first so that it matches the option text.
		AppUtils.selectSpinnerItem(spinner, formatNumber(defaultSrcLang));
		
		// Listen to the changes in spinner.
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, final int position, long id) {
				String text = (String) parent.getSelectedItem();
				if (!text.isEmpty()) {
					// text is not empty.
					inputText.setEnabled(false);
					// We don't use firstOptions[position] in the following functions.
					updateFirstText(aboutCheckBox.isChecked(), text);
					if (secondOptions == null || secondOptions.length != firstOptions.length) {
						pendingSecondUpdate = true;
					} else {
						updateSecondText(aboutCheckBox.isChecked(), secondOptions[position]);
						pendingSecondUpdate = false;
					}
					// Show the pull-down mark on the input text.
					AppUtils.setCompoundDrawablesWithBounds(inputText, null, null,
							ResourcesCompat.getDrawable(getResources(), R.drawable.pulldown, null), null,
							true);
				}
				else {
					// Empty selection, restore edit mode for input text.
					inputText.setEnabled(true);
					AppUtils.setCompoundDrawablesWithBounds(inputText, 
							ResourcesCompat.getDrawable(getResources(), R.drawable.editable, null), null,
							ResourcesCompat.getDrawable(getResources(), R.drawable.pulldown, null), null,
							true);
					pendingSecondUpdate = true;
				}
			}
			@Override
			public void onNothingSelected(AdapterView<?> arg0) {}
		});
		// Sets the checkbox and spinner from the default source value, then puts the default
		// destination text into transText.
		applyRecognizedText(defaultSrcLang);
		transText.setText(defaultDstLang);
		
		// Rebuilds both texts with the new checkbox state and the current spinner selection, using
		// the same pairing rule as the spinner listener.
		aboutCheckBox.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				boolean isAbout = ((CheckBox)v).isChecked();
				String text = (String) spinner.getSelectedItem();
				// Don't use firstOptions[spinner.getSelectedItemPosition()] in following functions.
				updateFirstText(isAbout, text);
				if (secondOptions == null || secondOptions.length != firstOptions.length) {
					pendingSecondUpdate = true;
				} else {
					updateSecondText(aboutCheckBox.isChecked(), secondOptions[spinner.getSelectedItemPosition()]);
					pendingSecondUpdate = false;
				}
			}
		});
	}
}
