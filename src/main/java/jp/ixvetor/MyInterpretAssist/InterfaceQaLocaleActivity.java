/*
 * Asks for a place in two parts: a country picked from a spinner or typed into citizenshipInput,
 * and an area typed into inputText. Incoming text, whether the default answer or filled-in text,
 * is normalized, fuzzy-matched against the country spinner and split into the matched country and
 * the remaining area. joinAnswer puts the parts back together in an order set by whether the
 * source language is CJK. That joined string is what is translated, spoken and returned. The
 * separator field, set in onStart, is shared by the joining and splitting steps.
 */
package jp.ixvetor.MyInterpretAssist;

import android.os.Bundle;
import android.support.annotation.StringRes;
import android.text.Html;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import app.util.ColoredSpinnerAdapter;
import app.translate.AppUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

public class InterfaceQaLocaleActivity extends InterpretActivity {
    private EditText citizenshipInput;
    private Spinner citizenshipSpinner;
    private TextView citizenshipLabel;
    private TextView areaLabel;
    /**
     * Null until onStart assigns it.
     */
    private String separator;

    /**
     * Non-CJK source languages put the area first and CJK ones the country first, with a separator
     * only when both parts are non-empty. Example with "-": area "Texas" and citizen "the United
     * States" give "Texas-the United States"; an empty area gives "the United States".
     */
    private String joinAnswer(String citizen, String area) {
        StringBuilder builder = new StringBuilder("");
        if (!AppUtils.isCjkLanguage(srcLocale)) {
            if (area != null && !area.isEmpty())
                builder.append(area);
            if (citizen != null && !citizen.isEmpty()) {
                if (builder.length() > 0)
                    builder.append(separator);
                builder.append(citizen);
            }
        } else {
            if (citizen != null && !citizen.isEmpty())
                builder.append(citizen);
            if (area != null && !area.isEmpty()) {
                if (builder.length() > 0)
                    builder.append(separator);
                builder.append(area);
            }
        }
        return builder.toString();
    }

    /**
     * Keeps the text before the first occurrence of country for non-CJK locales, or after it for
     * CJK ones, then deletes every separator and "―". Example: "Texas-United States" with country
     * "United States" gives "Texas-", then "Texas". A country absent from the text leaves it whole
     * minus those characters; a null or empty country leaves the trimmed text untouched.
     */
    private String extractCountryPart(String text, String country, Locale locale) {
        String result = text.trim();
        if (country != null && !country.isEmpty()) {
            if (!AppUtils.isCjkLanguage(locale)) {
                if (result.indexOf(country) >= 0)
                    result = result.substring(0, result.indexOf(country));
            } else {
                if (result.indexOf(country) >= 0)
                    result = result.substring(result.indexOf(country) + country.length());
            }
            result = result.replace(separator, "").replace("―", "");
        }
        return result;
    }

    /**
     * Rewrites a few variant country names by source language before fuzzy matching; each if/else
     * chain applies at most one of its replacements.
     */
    private String normalizeCountryName(String text) {
        String result = text.trim();
        if ("ja".equals(srcLocale.getLanguage())) {
            // Skipped when the first "アメリカ" already begins the full name, so the full name is not
            // lengthened again.
            if (result.indexOf("アメリカ") >= 0 && result.indexOf("アメリカ") != result.indexOf("アメリカ合衆国"))
                result = result.replace("アメリカ", "アメリカ合衆国");
            else if (result.indexOf("米国") >= 0)
                result = result.replace("米国", "アメリカ合衆国");
            else if (result.indexOf("英国") >= 0)
                result = result.replace("英国", "イギリス");
        } else if ("en".equals(srcLocale.getLanguage())) {
            // Example: "the United States of America" becomes "the United States", and the step
            // below gives "United States". Text starting with "States of America" is left alone,
            // since the index must be above zero.
            if (result.indexOf("States of America") > 0)
                result = result.replace("States of America", "States");
            else if (result.indexOf("U.S.") >= 0)
                result = result.replace("U.S.", "United States");
            else if (result.indexOf("U.K.") >= 0)
                result = result.replace("U.K.", "United Kingdom");
            if (result.indexOf("the United") >= 0)
                result = result.replace("the United", "United");
        } else if ("ko".equals(srcLocale.getLanguage())) {
            if (result.indexOf("아메리카 합중국") >= 0)
                result = result.replace("아메리카 합중국", "미국");
        }
        return result;
    }

    /**
     * English only: "United Kingdom" becomes "the United Kingdom"; other languages get the trimmed
     * text back.
     */
    private String prefixArticle(String text) {
        String result = text.trim();
        if ("en".equals(srcLocale.getLanguage())) {
            if (result.indexOf("United") == 0 || result.indexOf("united") == 0)
                result = "the " + result;
        }
        return result;
    }

    @Override
    void translateAndSpeak() {
        String result;

        updateSpeakerVisibility();
        result = joinAnswer(citizenshipInput.getText().toString(), inputText.getText().toString());
        // The joined text goes through splitAndJoin only when the source and target locales order
        // country and area differently.
        if (AppUtils.isCjkLanguage(srcLocale) != AppUtils.isCjkLanguage(dstLocale))
            result = AppUtils.splitAndJoin(result, separator, separator, 2);
        translator.translateWithLocales(result, srcLocale, dstLocale);
        if (currentSide != sideIndex) {
            // The untranslated joined answer is spoken on the other side; otherwise transText is
            // spoken.
            speak(joinAnswer(citizenshipInput.getText().toString(), inputText.getText().toString()));
        } else {
            speak(transText.getText().toString());
        }
    }

    /**
     * Passes when the area or the country has non-whitespace text and transText is non-empty;
     * otherwise a message in the source language is shown, with the default branch covering every
     * other language.
     */
    @Override
    boolean validateInput() {
        if (
            (inputText.getText() != null && !inputText.getText().toString().trim().isEmpty() ||
                citizenshipInput.getText() != null && !citizenshipInput.getText().toString().trim().isEmpty()) &&
                (transText.getText() != null && !transText.getText().toString().isEmpty()))
            return true;
        switch (srcLocale.getLanguage()) {
            case "en":  AppUtils.showInformation("The entry of this item is necessary.", selfActivity);
                    break;
            case "ko":  AppUtils.showInformation("회답을 입력해 주세요", selfActivity);
                    break;
            case "zh":  AppUtils.showInformation("请输入回答", selfActivity);
                    break;
            default:    AppUtils.showInformation("回答を入力してください", selfActivity);
                    break;
        }
        return false;
    }

    @Override
    void fillInputText(final EditText editText, final String text) {
        if (editText == null) return;
        if (text == null || text.trim().isEmpty()) return;
        editText.post(new TextFieldUpdater() {
            @Override
            public void run() {
                String modifiedText = normalizeCountryName(text);
                String countryMatch = AppUtils.selectSpinnerItemFuzzy(citizenshipSpinner, modifiedText, false, true);
                editText.setText(extractCountryPart(modifiedText, countryMatch, srcLocale));
            }
        }.configure(editText, text)
        );
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        tag = "InterfaceQaLocaleActivity";
        selfActivity = this;

        // Start main layout
        setContentView(R.layout.activity_interface_qa_locale);
    }

    @Override
    protected void onStart() {
        super.onStart();

        if (restarted)
            return;

        citizenshipLabel = findViewById(R.id.tvCitizenship);
        citizenshipInput = findViewById(R.id.etCitizenship);
        citizenshipSpinner = findViewById(R.id.spCitizenship);
        areaLabel = findViewById(R.id.tvArea);
        scaleTextSize(citizenshipLabel, textSizeScale * 0.7f);
        scaleTextSize(areaLabel, textSizeScale * 0.7f);
        scaleTextSize(citizenshipInput, textSizeScale + 0.3f);
        citizenshipLabel.setText(getResources().getString(getCountryCaptionRes(srcLocale)));
        areaLabel.setText(getResources().getString(getLocaleCaptionRes(srcLocale)));
        inputText.setHint(Html.fromHtml("<small><small>" + getResources().getString(getLocaleHintRes(srcLocale)) + "</small></small>"));
        // Must be set here, before extractCountryPart is first reached below.
        if (!AppUtils.isCjkLanguage(srcLocale))
            separator = "-";
        else
            separator = "-";

        // Country names come from every available Locale, shown in the source language, skipping
        // empty names and duplicates. The leading "" stays first after the sort because an empty
        // string orders before any other.
        Locale[] locales = Locale.getAvailableLocales();
        ArrayList<String> countries = new ArrayList<String>();
        countries.add("");
        for (Locale loc : locales) {
            String country = loc.getDisplayCountry(srcLocale);
            if (country.length() > 0 && !countries.contains(country)) {
                countries.add(country);
            }
        }
        Collections.sort(countries, String.CASE_INSENSITIVE_ORDER);
        citizenshipSpinner = findViewById(R.id.spCitizenship);
        ArrayAdapter<String> adapter = new ColoredSpinnerAdapter(getApplicationContext(), android.R.layout.simple_spinner_dropdown_item, countries.toArray(new String[countries.size()]));
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        citizenshipSpinner.setAdapter(adapter);

        // Example in English with default answer "Texas-U.S.": normalizing gives "Texas-United
        // States"; if the fuzzy match returns "United States", citizenshipInput shows "the United
        // States" and inputText "Texas".
        if (defaultSrcLang != null && !defaultSrcLang.isEmpty()) {
            String modifiedText = normalizeCountryName(defaultSrcLang);
            String countryMatch = AppUtils.selectSpinnerItemFuzzy(citizenshipSpinner, modifiedText, false, true);
            citizenshipInput.setText(prefixArticle(countryMatch));
            inputText.setText(extractCountryPart(modifiedText, countryMatch, srcLocale));
            transText.setText(defaultDstLang);
        }
        citizenshipSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                String selectedValue = (String) parent.getSelectedItem();
                if (selectedValue != null && !selectedValue.trim().isEmpty())
                    citizenshipInput.setHint("");
                else
                    citizenshipInput.setHint(Html.fromHtml("<small><small>" +
                        getResources().getString(getCountryHintRes(srcLocale))
                        + "</small></small>"));
                // Each selection rewrites the country field and translates and speaks the joined
                // answer again.
                citizenshipInput.setText(prefixArticle(selectedValue));
                translateAndSpeak();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    @Override
    String getResultText() {
        // On the other side the joined source answer is the result and transText the translation;
        // getTransText below returns them the other way round.
        return sideIndex != currentSide ? joinAnswer(citizenshipInput.getText().toString(), inputText.getText().toString()) : transText.getText().toString();
    }

    @Override
    String getTransText() {
        return sideIndex != currentSide ? transText.getText().toString() : joinAnswer(citizenshipInput.getText().toString(), inputText.getText().toString());
    }

    /**
     * These four lookups pick a Japanese, Chinese or Korean resource by language code and fall
     * back to English for any other language.
     */
    private @StringRes int getCountryCaptionRes(Locale locale) {
        switch (locale.getLanguage()) {
            case "ja":  return R.string.caption_country_ja;
            case "zh":  return R.string.caption_country_zh;
            case "ko":  return R.string.caption_country_ko;
            default:    return R.string.caption_country_en;
        }
    }

    private @StringRes int getCountryHintRes(Locale locale) {
        switch (locale.getLanguage()) {
            case "ja":  return R.string.hint_country_ja;
            case "zh":  return R.string.hint_country_zh;
            case "ko":  return R.string.hint_country_ko;
            default:    return R.string.hint_country_en;
        }
    }

    private @StringRes int getLocaleCaptionRes(Locale locale) {
        switch (locale.getLanguage()) {
            case "ja":  return R.string.caption_locale_ja;
            case "zh":  return R.string.caption_locale_zh;
            case "ko":  return R.string.caption_locale_ko;
            default:    return R.string.caption_locale_en;
        }
    }

    private @StringRes int getLocaleHintRes(Locale locale) {
        switch (locale.getLanguage()) {
            case "ja":  return R.string.hint_locale_ja;
            case "zh":  return R.string.hint_locale_zh;
            case "ko":  return R.string.hint_locale_ko;
            default:    return R.string.hint_locale_en;
        }
    }

}
