/*
 * Lets the user enter a person's name and pick a title from a list that depends on the source
 * language, shows the Japanese honorific form of that name, and speaks either the source-language
 * form or the Japanese form. onStart decides which title row is visible: titleEdit and
 * titleSpinner for English, titleEdit2 and titleSpinner2 for every other language. It fills the
 * visible list from resources chosen by the source language and by formCode, then attaches the
 * spinner, focus and text listeners. Picking a spinner item copies it into the matching edit
 * field, and that field's watcher calls translateAndSpeak, which rebuilds the Japanese text with
 * buildHonorificName, normalizes capitalization and speaks. splitTitle works the other way,
 * breaking an initial titled name into a name and a title, and the suppressTextWatch flag keeps
 * translateAndSpeak from running again on its own rewrite of the input.
 */
package jp.ixvetor.MyInterpretAssist;

import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import app.ui.LayoutSpinnerAdapter;
import app.translate.AppUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class InterfaceQaNameActivity extends InterpretActivity{
	/**
	 * Set in onStart when formCode starts with "CH" or contains "CHILD"; it puts the child titles
	 * at the front of the title list.
	 */
	private boolean isChild = false;
	/**
	 * Set in onStart when formCode ends in "S" or "s"; for example, "ADULTS" adds the group titles
	 * to the list.
	 */
	private boolean isGroup = false;

	private EditText titleEdit;
	private EditText titleEdit2;
	private Spinner titleSpinner;
	private Spinner titleSpinner2;
	private LinearLayout titleLayout;
	private LinearLayout titleLayout2;
	private TextView nameView;
	private TextView titleView;
	private TextView titleView2;


	/**
	 * 敬称を付加して返す。
	 */
	private String buildHonorificName(){
		String buff;
		// English reads its title from titleEdit, while zh and ko read from titleEdit2. The
		// default branch, which includes Japanese, ignores both title fields.
		String name = inputText.getText().toString();
		switch (srcLocale.getLanguage()) {
		case "en" :
			String honor = titleEdit.getText().toString();
			buff = (name + "様");     // Neutral form
			// 主なものだが、以下に該当しない場合は、暫定の様ですませる。
			switch (honor) {
			case "Dr." :
				buff = (name + "先生（博士、医師）");
				break;
			case "Prof." :
				buff = (name + "先生（教授）");
				break;
			case "Mr." :
				buff = name + "様（男性）";
				break;
			case "Mrs." :
				buff = name + "様（の奥様）";
				break;
			case "Miss\u00a0" :
				buff = (name + "ちゃん（女の子）");
				break;
			case "Ms." :
				buff = (name + "様（女性）");
				break;
			case "Master\u00a0" :
				buff = (name + "くん（男の子）");
				break;
			case "all of the\u00a0" :
				buff = (name + "の皆様");
			}
			break;
		case "zh" :
			String zhHonor = titleEdit2.getText().toString();
			buff = (name + "様");    // Neutral form
			switch (zhHonor) {
			case "老师" :
				buff = (name + "先生");
				break;
			case "先生" :
				buff = (name + "様（男性）");
				break;
			case "小姐" :
				buff = (name + "様（女性）");
				break;
			case "小朋友" :
				buff = (name + "様（お子様）");
				break;
			case "各位" :
				buff = (name + "の皆様");
				break;
			}
			break;
        case "ko" :
            String koHonor = titleEdit2.getText().toString();
            buff = (name + "様");    // Neutral form
            switch (koHonor) {
                case "어린이 손님" :
                    buff = (name + "様（お子様）");
                    break;
                case "의 여러분" :
                    buff = (name + "の皆様");
                    break;
                case "선생님" :
                    buff = (name + "先生");
                    break;
                // This case keeps the neutral 様 set just above.
                case "손님" :
                    break;
            }
            break;
		default:
			buff = (name + "様");     // Neutral form
			break;
		}
	    return buff;
    }

	/**
	 * ヌルチェックの上、文字列を連結して返す
	 */
	private String concatNonNull(String s, String t, String u) {
        // Each null argument is skipped, so three nulls give an empty string rather than the text
        // "null".
        StringBuffer buffer = new StringBuffer("");

        if (s != null) buffer.append(s);
        if (t != null) buffer.append(t);
        if (u != null) buffer.append(u);

		return buffer.toString();
	}

	// 敬称付き氏名を、氏名と敬称に分けて入力欄とリストに反映する
	private void splitTitle(String target) {
		// A lone "-" is treated the same as no value, so the fields keep whatever they already
		// hold.
		if (target == null || target.isEmpty() || target.equals("-"))
			return;
		
		String buff = AppUtils.trimNbsp(target);

		// 言語に応じたsplit
		switch (srcLocale.getLanguage()) {
		case "en" :
			// English titles are prefixes, and the name is the rest of the string after the title,
			// trimmed. For example, "Dr. Smith" becomes name "Smith" and title "Dr.".
			if (buff.startsWith("Mr.")) {
				AppUtils.selectSpinnerItem(titleSpinner, "Mr.");
				inputText.setText(buff.substring(3).trim());
			} else if (buff.startsWith("Ms.")) {
				AppUtils.selectSpinnerItem(titleSpinner, "Ms.");
				inputText.setText(buff.substring(3).trim());
			} else if (buff.startsWith("Mrs.")) {
				AppUtils.selectSpinnerItem(titleSpinner, "Mrs.");
				inputText.setText(buff.substring(4).trim());
			} else if (buff.startsWith("Miss")) {
				AppUtils.selectSpinnerItem(titleSpinner, "Miss\u00a0");
				inputText.setText(buff.substring(4).trim());
			} else if (buff.startsWith("Master")) {
				AppUtils.selectSpinnerItem(titleSpinner, "Master\u00a0");
				inputText.setText(buff.substring(6).trim());
			} else if (buff.startsWith("all of the")) {
				AppUtils.selectSpinnerItem(titleSpinner, "all of the\u00a0");
				inputText.setText(buff.substring(10).trim());
			} else if (buff.startsWith("Dr.")) {
				AppUtils.selectSpinnerItem(titleSpinner, "Dr.");
				inputText.setText(buff.substring(3).trim());
			} else	if (buff.startsWith("Prof.")) {
				AppUtils.selectSpinnerItem(titleSpinner, "Prof.");
				inputText.setText(buff.substring(5).trim());
			}
			break;
			case "zh" :
				// Chinese, Korean and Japanese titles are suffixes, and the substring length
				// equals the suffix length. For example, "王先生" becomes name "王" and title "先生". A
				// string with no known suffix keeps the whole string as the name and selects "先生".
				if (buff.endsWith("先生")) {
					inputText.setText(buff.substring(0, (buff.length() - 2)));
					AppUtils.selectSpinnerItem(titleSpinner2, "先生");
				} else if (buff.endsWith("小姐")) {
					inputText.setText(buff.substring(0, (buff.length() - 2)));
					AppUtils.selectSpinnerItem(titleSpinner2, "小姐");
				} else if (buff.endsWith("小朋友")) {
					inputText.setText(buff.substring(0, (buff.length() - 3)));
					AppUtils.selectSpinnerItem(titleSpinner2, "小朋友");
				} else if (buff.endsWith("各位")) {
					inputText.setText(buff.substring(0, (buff.length() - 2)));
					AppUtils.selectSpinnerItem(titleSpinner2, "各位");
				} else if (buff.endsWith("老师")) {
					inputText.setText(buff.substring(0, (buff.length() - 2)));
					AppUtils.selectSpinnerItem(titleSpinner2, "老师");
				} else {
					inputText.setText(buff);
					AppUtils.selectSpinnerItem(titleSpinner2, "先生");
				}
				break;
        case "ko" :
            // "어린이 손님" must be tested before "손님" because it also ends in "손님". Testing "손님" first
            // would leave "어린이 " stuck on the end of the name.
            if (buff.endsWith("어린이 손님")) {
                inputText.setText(buff.substring(0, (buff.length() - 6)));
                AppUtils.selectSpinnerItem(titleSpinner2, "어린이 손님");
            } else if (buff.endsWith("손님")) {
                inputText.setText(buff.substring(0, (buff.length() - 2)));
                AppUtils.selectSpinnerItem(titleSpinner2, "손님");
            } else if (buff.endsWith("의 여러분")) {
                inputText.setText(buff.substring(0, (buff.length() - 5)));
                AppUtils.selectSpinnerItem(titleSpinner2, "의 여러분");
            } else if (buff.endsWith("선생님")) {
                inputText.setText(buff.substring(0, (buff.length() - 3)));
                AppUtils.selectSpinnerItem(titleSpinner2, "선생님");
            } else {
                inputText.setText(buff);
                AppUtils.selectSpinnerItem(titleSpinner2, "손님");
            }
            break;
		default :
			// This branch selects 様 whether or not the string ends with it. Only the name is
			// changed by whether the suffix is present.
			if (buff.endsWith("様")) {
				inputText.setText(buff.substring(0, (buff.length() - 1)));
				AppUtils.selectSpinnerItem(titleSpinner2, "様");
			} else {
				inputText.setText(buff);
				AppUtils.selectSpinnerItem(titleSpinner2, "様");
			}
			break;
		}

	}

	/**
	 * スペース直後の文字を大文字、それ以外を小文字にして入力欄に反映する
	 */
	private void capitalizeWords() {
		// Rewrites the name so the first letter and each letter after a space are uppercase and
		// all others are lowercase, e.g. "jOHN sMITH" becomes "John Smith".
		String bef = AppUtils.trimNbsp(inputText.getText().toString());
		if (bef == null || bef.isEmpty())
			return;

		String[] shards = bef.split("");
		StringBuffer buffer = new StringBuffer();
		// The flag starts true, so the first letter is uppercased too.
		boolean flag = true;
		for (int i=0; i < shards.length; i++) {
			if (shards[i].equals(" ") || shards[i].equals("")) {
				// スペースか、空なら即加える。後続文字要大文字
				buffer.append(shards[i].toLowerCase());
				flag = true;
			} else if (flag) {
				// スペース後は大文字
				buffer.append(shards[i].toUpperCase());
				flag = false;
			} else {
				buffer.append(shards[i].toLowerCase());
				flag = false;
			}
		}
		// 変化があった時だけ再設定する
		if (!bef.equals(AppUtils.trimNbsp(buffer.toString()))) {
			inputText.setText(AppUtils.trimNbsp(buffer.toString()));
		}
	}

	/**
	 * モード語順を考慮して、敬称付き氏名をコンカチして、朗読する
	 */
	@Override
	void translateAndSpeak(){
		// The flag check returns at once while capitalizeWords is rewriting inputText, so that
		// rewrite cannot start a second run of this method.
		if (suppressTextWatch || inputText.getText() == null)
			return;
		if (inputText.getText().toString().isEmpty())
		{
			return;
		}

		updateSpeakerVisibility();

		// The Japanese form is built before the capitalization pass, so the case of the Japanese
		// text follows what the user typed.
		transText.setText(buildHonorificName());
		suppressTextWatch = true;
		capitalizeWords();
		suppressTextWatch = false;
		
		// When currentSide differs from sideIndex, the source-language title and name are spoken.
		// Otherwise the Japanese result is spoken.
		if (currentSide != sideIndex) {
			speak(concatNonNull(titleEdit.getText().toString(), 
								inputText.getText().toString(), 
								titleEdit2.getText().toString()
					));
		}
		else {
			speak(transText.getText().toString());
		}

		// setText in capitalizeWords can move the cursor, so it is put back at the end of the name
		// for further typing.
		inputText.setSelection(inputText.getText().length());
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		tag = "InterfaceQaNameActivity";
		selfActivity = this;

		setContentView(R.layout.activity_interface_qa_name);
	}


	@Override
	protected void onStart() {
		super.onStart();

        // After a restart, the fields and listeners set up below are left as they are and are not
        // built again.
        if (restarted) {
            return;
        }

		// UI再初期化
		titleLayout = findViewById(R.id.llTitle1);
		titleView = findViewById(R.id.tvTitle);
		titleEdit = findViewById(R.id.etTitle);
		titleSpinner = findViewById(R.id.spTitle);

		nameView = findViewById(R.id.tvName);

		titleLayout2 = findViewById(R.id.llTitle2);
		titleView2 = findViewById(R.id.tvTitle2);
		titleEdit2 = findViewById(R.id.etTitle2);
		titleSpinner2 = findViewById(R.id.spTitle2);

		
		if (formCode != null && (formCode.startsWith("CH") || (formCode.indexOf("CHILD")) > 0))
			isChild = true;
		if (formCode != null && (formCode.endsWith("S") || formCode.endsWith("s")))
			isGroup = true;

		// キャプション表示
		inputText.setHint(Html.fromHtml("<small><small>" + getResources().getString(hintResourceFor(srcLocale)) + "</small></small>"));
		nameView.setText(getResources().getString(captionResourceFor(srcLocale)));
		titleView.setText(getResources().getString(titleCaptionResourceFor(srcLocale)));
		titleView2.setText(getResources().getString(titleCaptionResourceFor(srcLocale)));
		// テキストフォントを変更
		scaleTextSize(titleView, (textSizeScale * 0.7f));
		scaleTextSize(titleEdit, (textSizeScale + 0.3f));
		scaleTextSize(nameView, (textSizeScale * 0.7f));
		scaleTextSize(titleView2, (textSizeScale * 0.7f));
		scaleTextSize(titleEdit2, (textSizeScale + 0.3f));

        // Each prepend puts its entries at the front, and the child list is prepended last. The
        // final order is therefore child titles, then group titles, then the base titles.
        String[] titleArray = null;
        switch (srcLocale.getLanguage()) {
            case "en" :
                titleArray = getResources().getStringArray(R.array.list_name_title_en);
                if (isGroup)
                    titleArray = AppUtils.concatArrays(getResources().getStringArray(R.array.list_name_title_group_en), titleArray);
                if (isChild)
                    titleArray = AppUtils.concatArrays(getResources().getStringArray(R.array.list_name_title_child_en), titleArray);
                titleLayout.setVisibility(View.VISIBLE);
                titleEdit.setVisibility(View.VISIBLE);
                titleSpinner.setVisibility(View.VISIBLE);
                titleLayout2.setVisibility(View.GONE);
                titleView2.setText("");
                titleEdit2.setVisibility(View.GONE);
                titleSpinner2.setVisibility(View.GONE);
                break;
            case "zh" :
                titleArray = getResources().getStringArray(R.array.list_name_title_zh);
                if (isGroup)
                    titleArray = AppUtils.concatArrays(getResources().getStringArray(R.array.list_name_title_group_zh), titleArray);
                if (isChild)
                    titleArray = AppUtils.concatArrays(getResources().getStringArray(R.array.list_name_title_child_zh), titleArray);
                titleLayout.setVisibility(View.GONE);
                titleView.setText("");
                titleEdit.setVisibility(View.GONE);
                titleSpinner.setVisibility(View.GONE);
                titleLayout2.setVisibility(View.VISIBLE);
                titleEdit2.setVisibility(View.VISIBLE);
                titleSpinner2.setVisibility(View.VISIBLE);
                break;
            case "ko" :
                titleArray = getResources().getStringArray(R.array.list_name_title_ko);
                if (isGroup)
                    titleArray = AppUtils.concatArrays(getResources().getStringArray(R.array.list_name_title_group_ko), titleArray);
                if (isChild)
                    titleArray = AppUtils.concatArrays(getResources().getStringArray(R.array.list_name_title_child_ko), titleArray);
                titleLayout.setVisibility(View.GONE);
                titleView.setText("");
                titleEdit.setVisibility(View.GONE);
                titleSpinner.setVisibility(View.GONE);
                titleLayout2.setVisibility(View.VISIBLE);
                titleEdit2.setVisibility(View.VISIBLE);
                titleSpinner2.setVisibility(View.VISIBLE);
                break;
            default:
                titleArray = getResources().getStringArray(R.array.list_name_title_ja);
                if (isGroup)
                    titleArray = AppUtils.concatArrays(getResources().getStringArray(R.array.list_name_title_group_ja), titleArray);
                if (isChild)
                    titleArray = AppUtils.concatArrays(getResources().getStringArray(R.array.list_name_title_child_ja), titleArray);
                titleLayout.setVisibility(View.GONE);
                titleView.setText("");
                titleEdit.setVisibility(View.GONE);
                titleSpinner.setVisibility(View.GONE);
                titleLayout2.setVisibility(View.VISIBLE);
                titleEdit2.setVisibility(View.VISIBLE);
                titleSpinner2.setVisibility(View.VISIBLE);
                break;
        }

        List<String> list = new ArrayList<String>();
        for(int i = 0; i < titleArray.length; i++)
        {
            list.add(titleArray[i]);
        }
        LayoutSpinnerAdapter adapter = new LayoutSpinnerAdapter(selfActivity, R.layout.spinner_drop_down_item, list);
        // Only the visible spinner gets the adapter, and the hidden one is cleared. This matches
        // the English split used by the visibility settings above.
        switch (srcLocale.getLanguage()) {
            case "en" :
                // 敬称リストを設定
                titleSpinner.setAdapter(adapter);
                titleSpinner2.setAdapter(null);
                break;
            default:
                // 敬称リストを設定
                titleSpinner.setAdapter(null);
                titleSpinner2.setAdapter(adapter);
                break;
        }



		// リスト選択イベント
		titleSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View v,
									   int position, long id) {
				String item = (String) parent.getSelectedItem();
				titleEdit.setText(item);
				// The Japanese text is refreshed here directly, and the edit field's watcher then
				// runs translateAndSpeak as well.
				transText.setText(buildHonorificName());
			}
			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});
		// リスト選択イベント
		titleSpinner2.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View v,
									   int position, long id) {
				String item = (String) parent.getSelectedItem();
				titleEdit2.setText(item);
				transText.setText(buildHonorificName());
			}
			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});

		inputText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// On losing focus, this pass only uppercases a letter that follows a space and
				// leaves every other letter as typed. Because the flag starts false, the first
				// letter is not changed, so "van der berg" becomes "van Der Berg". The result is
				// then trimmed of ordinary spaces.
				if (hasFocus == false) {
					String bef = inputText.getText().toString();
					if (bef != null && !bef.isEmpty()) {
						String[] shards = bef.split("");
						StringBuffer buffer = new StringBuffer();
						boolean flag = false;
						for (int i=0; i < shards.length; i++) {
							if (shards[i].equals(" ") || shards[i].equals("")) {
								// スペースか、空なら即加える。後続文字要大文字
								buffer.append(shards[i]);
								flag = true;
							} else if (flag) {
								// スペース後は大文字
								buffer.append(shards[i].toUpperCase());
								flag = false;
							} else {
								// スペース後以外は、小文字化は止める
								buffer.append(shards[i]);
								flag = false;
							}
						}
						inputText.setText(buffer.toString().trim());
					}
				}
			}
		});

		titleEdit.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int arg1, int arg2, int arg3) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int arg1, int arg2, int arg3) {
			}

			@Override
			public void afterTextChanged(Editable arg0) {
				// A change to the title, whether typed or copied from the spinner, rebuilds and
				// speaks the name just like a change to the name does.
				translateAndSpeak();
			}

		});

		titleEdit2.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int arg1, int arg2, int arg3) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int arg1, int arg2, int arg3) {
			}

			@Override
			public void afterTextChanged(Editable arg0) {
				translateAndSpeak();
			}

		});

		// This runs after every listener has been attached.
		splitTitle(defaultSrcLang);

	}

	@Override
	String getResultText() {
		// Returns the source-language form, title plus name plus the second title, while
		// getTransText returns the Japanese form.
		String name = inputText.getText().toString();
		return concatNonNull(titleEdit.getText().toString(),
							name,
							titleEdit2.getText().toString());
	}

	@Override
	String getTransText() {
		return buildHonorificName();
	}

	private static int captionResourceFor(Locale locale) {
		// Any language without its own case, for example "fr", falls back to the English caption.
		// The two helpers below use the same fallback.
		switch (locale.getLanguage()) {
			case "en":
				return R.string.caption_name_en;
			case "ko":
				return R.string.caption_name_ko;
			case "zh":
				return R.string.caption_name_zh;
			case "ja":
				return R.string.caption_name_ja;
		}
		return R.string.caption_name_en;
	}

	private static int hintResourceFor(Locale locale) {
		switch (locale.getLanguage()) {
			case "en":
				return R.string.hint_name_en;
			case "ko":
				return R.string.hint_name_ko;
			case "zh":
				return R.string.hint_name_zh;
			case "ja":
				return R.string.hint_name_ja;
		}
		return R.string.hint_name_en;
	}

	private static int titleCaptionResourceFor(Locale locale) {
		switch (locale.getLanguage()) {
			case "en":
				return R.string.caption_name_title_en;
			case "ko":
				return R.string.caption_name_title_ko;
			case "zh":
				return R.string.caption_name_title_zh;
			case "ja":
				return R.string.caption_name_title_ja;
		}
		return R.string.caption_name_title_en;
	}

}
