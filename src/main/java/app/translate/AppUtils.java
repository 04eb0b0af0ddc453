/*
 * Static helpers shared by the app's screens: text cleanup and punctuation for Japanese, English,
 * Chinese and Korean entries, conversion of Japanese numerals to digits, filling placeholders from
 * Intent extras, and filtering of tab-separated data lines grouped into sections by lines that
 * start with a slash. Data lines come from readFilteredLines or a caller's list, are narrowed by
 * filterLines or findLineByKey, and then buildRows turns each line into a column map and fills its
 * language columns through replaceDataPlaceholders and replaceExtraPlaceholders. Language columns
 * are chosen by getLanguageIndex, which pickLocalizedValue also uses. Mutable static fields hold
 * state that every caller shares: the double-tap timer, the source tag, cached strings and stored
 * credentials.
 */
package app.translate;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.util.Log;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.ixvetor.MyInterpretAssist.R;

public class AppUtils {
	/**
	 * 開発用フラグ(ログ)
	 */
	public static boolean debugEnabled = false;
	/**
	 * Public and mutable, so any screen can change it for all others; no method shown here reads
	 * it.
	 */
	public static int mode = 0;
	/**
	 * 開発用定数(ログ)
	 */
	public static final String logFilePath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "/log.txt";
	/**
	 * 開発用定数
	 */
	public static final String maiFixedFilePath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "/mai_fixed.txt";
	public static Locale overrideLocale = null;
	/**
	 * 表示用言語
	 */
	public static Locale thaiLocale = new Locale("th", "TH");
	/**
	 * "in" is Java's legacy code for Indonesian, the form Locale has long reported for it.
	 */
	public static Locale indonesianLocale = new Locale("in", "ID");
	public static Locale malayLocale = new Locale("ms", "MY");
	public static Locale hindiLocale = new Locale("hi", "IN");
	public static Locale vietnameseLocale = new Locale("vi", "VN");
	/**
	 * 翻訳取得言語
	 */
	public static String currentLanguage = "ja";

	/**
	 * 一番最後のアクション時間
	 */
	private static long lastActionTime;

	/**
	 * デフォルト言語
	 */
	public static String defaultLanguage = "en";
	/**
	 * The base language is kept both as a code string and, below, as a Locale.
	 */
	public static String baseLanguage = "ja";
	public static Locale japaneseLocale = Locale.JAPANESE;

	/**
	 * 案内サイトのURL
	 */
	public static String guidebookUrl = "http://guidebook.example/guidebook/";
	/**
	 * 認証・翻訳・データ取得サーバーのURL
	 */
	public static String signInUrl = "https://api.example/rest/mai/idpw.php";
	public static String translationUrl = "https://api.translation-service.example/rest/txttrans";
	public static String dataUrl = "https://downloads.example/rest/mai/dat/";
	public static String resourceTag = "R";

	/**
	 * The HTML-escaped form of a placeholder; it shows as a literal angle-bracketed marker in
	 * HTML, and isEmptyOrPlaceholder treats any value wrapped in these escapes as empty.
	 */
	public static String placeholderHtml = "&lt;$XXX$&gt;";
	/**
	 * In format lists this marker matches any input value, and in data columns it means no text,
	 * so buildRows skips rows whose target column holds it.
	 */
	public static String emptyMarker = "-";
	/**
	 * findMatchingValue checks this marker in the same way replaceExtraPlaceholders checks
	 * emptyMarker; the two currently hold the same string.
	 */
	public static String noValueMarker = "-";
	/**
	 * フローコードに付ける変更済みマーク
	 */
	public static final String CHANGED_MARK = "#";

	/**
	 * Escapes only the two angle brackets and not ampersands or quotes; null and empty input both
	 * give "".
	 */
	public static String escapeAngleBrackets(String in) {
		if (in == null || in.isEmpty())	{
			return "";
		}
		String res = in.replace("<","&lt;");
		res = res.replace(">", "&gt;");
		return res;
	}

	/**
	 * Returns a form in which two spellings compare equal: lower-cased with the target locale's
	 * rules, trimmed, and without punctuation. For Chinese, Japanese and Korean every ideographic
	 * full stop and comma, ASCII and full-width comma, and ideographic or ASCII space is removed.
	 * Other languages lose their commas and one trailing period, so "Hello, World." in English
	 * becomes "hello world". A null locale returns the input unchanged.
	 */
	public static String normalizeForComparison(String input, Locale targetLocale) {
		if ((input == null) || input.isEmpty()) {
			return "";
		}
		if (targetLocale == null) {
			return input;
		}
		// Trimming before the switch lets the trailing-period check see the real last character.
		String result = input.toLowerCase(targetLocale).trim();
		String language = targetLocale.getLanguage();

		switch (language) {
			case "ja":
			case "ko":
			case "zh":
				result = result.replaceAll("。", "").replaceAll("、", "").replaceAll(",", "").replaceAll("，", "").replaceAll("　", "").replaceAll(" ", "");
				break;
			default:
				result = result.replaceAll(",", "");
				if (result.endsWith(".")) {
					result = result.substring(0,result.length() - 1);
				}
				break;
		}
		// The second trim removes spaces left exposed once a trailing period is dropped.
		return result.trim();
	}

	/**
	 * English gets its first character upper-cased using the default locale's rules, so "where"
	 * becomes "Where"; Japanese loses every ASCII space; other languages pass through unchanged.
	 */
	public static String capitalizeForLocale(Locale targetLocale, String input) {
		if (input == null) {
			return "";
		}
		String result = input;

		String language = targetLocale.getLanguage();
		switch (language) {
			case "en":
				if (input.length() > 0) {
					result = result.substring(0, 1).toUpperCase() + result.substring(1);
				} else {
					result = "";
				}
				break;
			case "ja":
				result = result.replace(" ", "");
				break;
			default:
				break;
		}
		return result;
	}

	/**
	 * Adds question marks and commas by language. Chinese input is scored: text ending in 吗 always
	 * gets a full-width question mark, and otherwise a leading 请问, a 还是 or a question word each
	 * add 100 and a trailing 呢 adds 50, with the mark added at 100 or more. For example 你叫什么
	 * scores 100 and gets the mark, while 你不是什么 scores 100 − 50 = 50 because of 不 and gets none.
	 * English and Japanese use fixed prefixes and endings instead.
	 */
	public static String formatQuestion(Locale entryLocale, String input) {
		if ((input == null) || input.isEmpty()) {
			return "";
		}
		String result = input.trim();
		String language = entryLocale.getLanguage();
		switch (language) {
			case "zh": {
				String[] questionWords = new String[]{"什么", "谁", "哪", "怎么", "怎样", "几", "多大", "多少", "多么", "多长", "干嘛"};
				String[] excludeWords = new String[]{"不", "没"};
				int point = 0;
				if (!result.endsWith("吗")) {
					// The length check keeps a bare 请问 from getting a dangling comma.
					if (result.startsWith("请问") && (result.length() > 2)) {
						result = result.replace("请问", "请问，");
						point += 100;
					}
					if (result.indexOf("还是") >= 0) {
						result = result.replace("还是", "，还是");
						point += 100;
					}
					// Only the first question word found in list order is scored, because of the
					// break at the end of this block.
					for (int i = 0; i < questionWords.length; i++) {
						String wordString = questionWords[i];
						int index = result.indexOf(wordString);
						if (index >= 0) {
							point += 100;
							int secondIndex = result.indexOf(wordString, index + wordString.length());
							// A repeated question word lowers the score by 50, so 什么什么 reaches
							// only 50 and gets no mark.
							if (secondIndex > index) {
								point -= 50;
							}
							boolean matched = false;
							// The negation check looks at the whole sentence, not only near the
							// question word.
							for (int j = 0; j < excludeWords.length; j++) {
								String word2 = excludeWords[j];
								int index2 = result.indexOf(word2);
								if (index2 >= 0) {
									matched = true;
									break;
								}
							}
							if (matched) {
								point -= 50;
							}
							break;
						}
					}
					if (result.endsWith("呢")) {
						point += 50;
					}
				} else {
					// Putting a comma before a final 可以吗 separates the request from the tag
					// question.
					if (result.endsWith("可以吗")) {
						result = result.replaceFirst("可以吗$","，可以吗");
					}
					point += 100;
				}
				if (point >= 100) {
					result = result + "？";
				}
				// Runs whatever the score, so a comma follows every 以后 even in statements.
				if (result.indexOf("以后") >= 0) {
					result = result.replace("以后", "以后，");
				}
				break;
			}
			case "en": {
				// Seven is the length of " please", so "open the door please" becomes "open the
				// door, please".
				if (result.endsWith(" please")) {
					result = result.substring(0, result.length() - 7) + ", please";
				}
				// The prefixes are lower-case and followed by a space, so a capitalised "What is"
				// or a lone "how" does not match and gets no question mark.
				if (result.startsWith("what ")
						|| result.startsWith("which ")
						|| result.startsWith("who ")
						|| result.startsWith("whose ")
						|| result.startsWith("where ")
						|| result.startsWith("why ")
						|| result.startsWith("when ")
						|| result.startsWith("how ")
						|| result.startsWith("will ")
						|| result.startsWith("can ")
						|| result.startsWith("may ")
						|| result.startsWith("would ")
						|| result.startsWith("could ")
						|| result.startsWith("might ")
						|| result.startsWith("do you ")
						|| result.startsWith("did ")
						|| result.startsWith("does ")
						|| result.startsWith("shall ")
						|| result.startsWith("have you ")
						|| result.startsWith("has ")
						|| result.startsWith("am ")
						|| result.startsWith("are ")
						|| result.startsWith("is ")
						|| result.startsWith("won't ")
						|| result.startsWith("wouldn't ")
						|| result.startsWith("can't ")
						|| result.startsWith("couldn't ")
						|| result.startsWith("don't ")
						|| result.startsWith("didn't ")
						|| result.startsWith("doesn't ")
						|| result.startsWith("aren't ")
						|| result.startsWith("isn't ")) {
					result = result + "?";
					break;
				} else if (result.endsWith(" thank you")) {
					result = result.replace(" thank you",", thank you.");
					break;
				}
				break;
			}
			case "ja": {
				// Polite question endings get a full-width question mark; other Japanese input is
				// only trimmed.
				if (result.endsWith("ですか") || result.endsWith("ますか") || result.endsWith("しょうか")) {
					result = result + "？";
				}
				break;
			}
			default:
				break;
		}
		return result;
	}

	/**
	 * Every locale takes the same path: each CR and LF becomes one space and the result is
	 * trimmed, so "a\r\nb" becomes "a  b" with two spaces.
	 */
	public static String flattenNewlines(Locale entryLocale, String input) {
		if (input == null) {
			return "";
		}
		String result = input;
		String language = entryLocale.getLanguage();
		switch (language) {
			case "en":
			default:
				result = result.replace("\r", " ").replace("\n", " ").trim();
				break;
		}
		return result;
	}

	/**
	 * Parses a size spec of the form "W*H" or several such parts joined with "+", and returns
	 * {width, height} for the part chosen by marker. The default is {0, 1}. For example "3*2+5"
	 * gives {3, 2} for marker 0 and {5, 1} for marker 1, while marker 2 falls outside the parts
	 * and gives {0, 1}. Null, empty and "0" specs also give {0, 1}.
	 */
	public static int [] parseSizeSpec(String specifier, int marker) {
		String s = specifier;
		int width = 0;
		int height = 1;
		if (!((s == null) || s.isEmpty() || s.equals("0"))) {
			String all[] = s.split("\\+");
			String t = s;
			// A spec with no "+" only serves marker 0; any other marker gets an empty part and so
			// the default size.
			if (all.length == 1) {
				if (marker != 0) {
					t = "";
				}
			} else {
				if (all.length > 1) {
					try {
						t = all[marker];
					} catch (Exception e) {
						t = "";
					}
				} else {
					t = "";
				}
			}
			String frag[] = t.split("\\*");
			try {
				if ((frag[0].isEmpty() == false) && ! (frag[0].equals("0"))) {
					// Width is assigned only after both numbers parse, so "3*x" leaves the default
					// {0, 1} and not a half-parsed size.
					if (frag.length == 2) {
						int parsedWidth = Integer.parseInt(frag[0]);
						height = Integer.parseInt(frag[1]);
						width = parsedWidth;
					} else if (frag.length > 0) {
						width = Integer.parseInt(frag[0]);
						height = 1;
					}
				}
			} catch (Exception e) {
			}
		}
		return new int[] {width, height};
	}

	/**
	 * Replaces each {$KEY_N$} placeholder by looking up the line whose first column is KEY_N in
	 * section 3 of lines and comparing the Intent extra KEY_SRC or KEY_DST against its patterns.
	 * Column 1 holds "/"-separated pattern groups, column 2 the match type (1 prefix, 2 suffix, 3
	 * contains, anything else equality) and column 3 the "/"-separated outputs, one per group. For
	 * example "{$CITY_1$}" reads the extra CITY_SRC and replaces the placeholder with the output
	 * of the first group that matches it.
	 */
	public static String replaceExtraPlaceholders(Intent intent, ArrayList<String> lines, boolean isSrc, String in) {
		String suffix = "";
		if (isSrc) {
			suffix = "_SRC";
		} else {
			suffix = "_DST";
		}
		String res = in;
		Pattern pattern = Pattern.compile("\\{\\$[0-9A-Z_]*\\$\\}");
		Matcher m = pattern.matcher(res);
		// The matcher scans the original input, so replacements made in res do not shift the
		// positions it still has to visit.
		while (m.find()) {
			String v = m.group();
			String k = v.substring(2,v.length() - 2);
			// Keys with no underscore, or with one only at the start, have no base name to look up
			// and are left in place.
			if (k.indexOf("_") < 1)	continue;
			int e = k.lastIndexOf("_");
			String key = k.substring(0,e);
            String val = intent.getStringExtra(key + suffix);
            // A missing extra is compared as the empty string, so only empty-friendly patterns
            // such as emptyMarker can match it.
            if (val == null)	val = "";
            String line = AppUtils.findLineByKey(lines, 3, k);
			// When there is no rule line the placeholder stays in the text unchanged.
			if ((line == null) || line.trim().isEmpty()) continue;
			boolean flag = false;
			// 一致しない場合は空文字に置き換える
			String value = "";
			String[] formats;
			String key0;
			int match_type;
			String[] values;
			try {
				String[] column = line.split("\t");
				formats = column[1].split("/");
				match_type = Integer.parseInt(column[2]);
				values = column[3].split("/");
				for (int i = 0; i < formats.length; i++) {
					key0 = formats[i];
					// Within a group, alternatives are joined by "+"; the first alternative that
					// matches picks that group's output.
					String[] keyfamily = key0.split("\\+");
					for (String singlekey : keyfamily) {
						// emptyMarker matches any value, so groups listed after it can never be
						// reached.
						if (singlekey.equals(AppUtils.emptyMarker)) {
							flag = true;
							value = values[i];
							break;
						}
						if (match_type == 1) {
							if (val.startsWith(singlekey)) {
								flag = true;
								value = values[i];
								break;
							}
						} else if (match_type == 2) {
							if (val.endsWith(singlekey)) {
								flag = true;
								value = values[i];
								break;
							}
						} else if (match_type == 3) {
							if (val.indexOf(singlekey) >= 0) {
								flag = true;
								value = values[i];
								break;
							}
						} else if (val.equals(singlekey)){
							flag = true;
							value = values[i];
							break;
						}
					}
					if (flag) break;
				}
			} catch (NumberFormatException e1) {
				continue;
			} catch (IndexOutOfBoundsException e2) {
				continue;
			}
			// String.replace substitutes every copy of the same placeholder at once.
			res = res.replace(v, value);
		}
		return res;
	}

	/**
	 * Returns true at most once per 1000 ms. A rejected call does not move lastActionTime, so
	 * steady tapping still gets through once a second. lastActionTime starts at 0, so the first
	 * call always passes.
	 */
	public static boolean preventDoubleTap() {
		long now = System.currentTimeMillis();
		if ((now - lastActionTime) < 1000) {
			return false;
		}
		lastActionTime = now;
		return true;
	}

	/**
	 * Treats null, empty, emptyMarker and any value wrapped in escaped angle brackets (as
	 * replaceDataPlaceholders writes for missing extras) as having no real content.
	 */
	public static boolean isEmptyOrPlaceholder(String value) {
		if (value == null) {
			return true;
		}
		if (value.isEmpty() || value.equals(emptyMarker)) {
			return true;
		}
		return value.startsWith("&lt;") && value.endsWith("&gt;");
	}

	/**
	 * Reads a UTF-8 file and keeps the lines that pass all active filters: column 0 equal to id
	 * when id > 0, column 1 equal to dst when dst > 0, and column 2 or 3 not containing the
	 * matching excluded text when that text is non-empty. Blank lines and lines ending in "**" are
	 * dropped. A missing or unreadable file gives the lines read so far, often an empty list,
	 * after printing the stack trace.
	 */
	public static ArrayList<String> readFilteredLines(File file, int id, int dst, String column2Excluded, String column3Excluded) {
		ArrayList<String> resultLines = new ArrayList<String>();
		try {
			BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(file),"UTF-8"));
			String line;
			while ((line = br.readLine()) != null) {
				if( line.trim().isEmpty() == false && line.trim().endsWith("**") == false) {
					boolean isSkipRow = false;
					// Cycle the line
					StringTokenizer st = new StringTokenizer(line, "\t");
					int column = 0;
					while (st.hasMoreTokens()) {
						switch (column) {
							case 0:
								// Every column takes its token, so a filter that is off keeps the next
								// filters on their own columns.
								String column0 = st.nextToken();
								if ((id > 0)) {
									if (Integer.toString(id).equals(column0) == false) {
										isSkipRow = true;
									}
								}
								break;
							case 1:
								String column1 = st.nextToken();
								if (dst > 0) {
									if (Integer.toString(dst).equals(column1) == false) {
										isSkipRow = true;
									}
								}
								break;
							case 2:
								String column2 = st.nextToken();
								if ((column2Excluded != null) && (column2Excluded.length() > 0) && (column2.indexOf(column2Excluded) >= 0)) {
									isSkipRow = true;
								}
								break;
							case 3:
								String column3 = st.nextToken();
								if ((column3Excluded != null) && (column3Excluded.length() > 0) && (column3.indexOf(column3Excluded) >= 0)) {
									isSkipRow = true;
								}
								break;
							default:
								st.nextToken();
								break;
						}
						// Stops scanning a line as soon as one filter rejects it.
						if (isSkipRow) break;
						column++;
					}
					if (isSkipRow == false) {
						resultLines.add(line);
					}
				}
			}
			br.close();
		} catch(FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return resultLines;
	}

	/**
	 * Removes LF only; CR characters are kept.
	 */
	public static String removeNewlines(String data) {
		return Pattern.compile("\n").matcher(data).replaceAll("");
	}

	/**
	 * First looks for an item equal to value and selects it. When isReliable is true and nothing
	 * is equal, it picks the item that contains value with the highest share of its length, value
	 * length × 100 / item length. For example "Tok" in "Tokyo" scores 60, which beats "Tokyo
	 * Station" at 23. Ties keep the earlier item. Returns the selected item's text, or "" when
	 * nothing is selected.
	 */
	public static String selectSpinnerItem(Spinner sp, String value, boolean isReliable) {
		if (value == null || value.isEmpty()) {
			return "";
		}
		SpinnerAdapter spAdapter = sp.getAdapter();
		for (int i = 0; i < spAdapter.getCount(); i++) {
			// getItem returns an Object, so this only matches items whose equals accepts a String,
			// such as String items.
			if (spAdapter.getItem(i).equals(value)) {
				sp.setSelection(i);
				return spAdapter.getItem(i).toString();
			}
		}
		if (isReliable) {
			int matchPercentage = 0;
			int spIndex = 0;
			for (int i = 0; i < spAdapter.getCount(); i++) {
				if (spAdapter.getItem(i).toString().indexOf(value) >= 0) {
					int p = value.length() * 100 / spAdapter.getItem(i).toString().length();
					if (p > matchPercentage) {
						matchPercentage = p;
						spIndex = i;
					}
				}
			}
			if (matchPercentage > 0) {
				sp.setSelection(spIndex);
				return spAdapter.getItem(spIndex).toString();
			}
		}
		return "";
	}

	public static String selectSpinnerItem(Spinner sp, String value) {
		return AppUtils.selectSpinnerItem(sp, value, false);
	}

	/**
	 * Tries selectSpinnerItem first, with isForward enabling its containment match. If that fails
	 * and isBackward is set, it looks for items that value contains and scores them by item length
	 * × 100 / value length. For example "Tokyo" inside "Tokyo Station" scores 5 × 100 / 13 = 38.
	 */
	public static String selectSpinnerItemFuzzy(Spinner sp, String value, boolean isForward, boolean isBackward) {
		if (value == null || value.isEmpty()) {
			return "";
		}
		String s = selectSpinnerItem(sp, value, isForward);
		if (s.isEmpty() == false) {
			return s;
		}
		if (isBackward) {
			SpinnerAdapter spAdapter = sp.getAdapter();
			int matchPercentage = 0;
			int spIndex = 0;
			for (int i = 0; i < spAdapter.getCount(); i++) {
				if (value.indexOf(spAdapter.getItem(i).toString()) >= 0) {
					int p = spAdapter.getItem(i).toString().length() * 100 / value.length();
					if (p > matchPercentage) {
						matchPercentage = p;
						spIndex = i;
					}
				}
			}
			sp.setSelection(spIndex);
			if (matchPercentage > 0) {
				return spAdapter.getItem(spIndex).toString();
			} else {
				return s;
			}
		}
		return s;
	}

	/**
	 * Sets each drawable's bounds to its intrinsic size before attaching, because
	 * setCompoundDrawables and setCompoundDrawablesRelative use the bounds already set. The
	 * relative variant, from API 17, places start and end by layout direction, while the plain one
	 * treats them as left and right.
	 */
	public static void setCompoundDrawablesWithBounds(TextView view,
													  Drawable start, Drawable top,
													  Drawable end, Drawable bottom,
													  boolean isAPI17OrLater) {
		if (start != null)
			start.setBounds(0, 0, start.getIntrinsicWidth(), start.getIntrinsicHeight());
		if (top != null)
			top.setBounds(0, 0, top.getIntrinsicWidth(), top.getIntrinsicHeight());
		if (end != null)
			end.setBounds(0, 0, end.getIntrinsicWidth(), end.getIntrinsicHeight());
		if (bottom != null)
			bottom.setBounds(0, 0, bottom.getIntrinsicWidth(), bottom.getIntrinsicHeight());

		if (!isAPI17OrLater) {
			view.setCompoundDrawables(start, top, end, bottom);
		} else {
			view.setCompoundDrawablesRelative(start, top, end, bottom);
		}
	}

	public static String trimNbsp(String input) {
		if ((input == null) || input.isEmpty()) {
			return "";
		}
		return input.trim().replace("\u00a0", "");
	}

	/**
	 * Builds a dialog with one "Close" button that only dismisses it, and shows it over the given
	 * Activity.
	 */
	public static void showDialog(String message, Activity a, String title) {
		final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(a);
		alertDialogBuilder.setTitle(title);
		alertDialogBuilder.setMessage(message);
		alertDialogBuilder.setPositiveButton("Close", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		alertDialogBuilder.show();
	}

	public static void showInformation(String message, Activity a) {
		showDialog(message, a, "Information");
	}

	public static void showWarning(String message, Activity a) {
		showDialog(message, a, "Warning");
	}

	/**
	 * Logs at debug level only when debugEnabled is set.
	 */
	public static void debugLog(String tag, String msg) {
		if (debugEnabled) {
			Log.d(tag, msg);
		}
	}

	/**
	 * Shared by every caller through the static field; it stays null until setSourceTag is called.
	 */
	static String sourceTag = null;
	public static void setSourceTag(String tag) {
		sourceTag = tag;
	}

	public static String getSourceTag() {
		return sourceTag;
	}

	/**
	 * The reverse direction always uses the Japanese arrow; any language other than Korean and
	 * Chinese falls back to the English one.
	 */
	public static int getArrowDrawableRes(Locale l, boolean isReverse) {
		if (isReverse) {
			return R.drawable.arrow1_jp;
		}
		switch (l.getLanguage()) {
			case "ko":
				return R.drawable.arrow2_ko;
			case "zh":
				return R.drawable.arrow2_zh;
			case "en":
				return R.drawable.arrow2_en;
		}
		return R.drawable.arrow2_en;
	}

	/**
	 * Each language mapping in this group follows one scheme: ja, en, zh, ko take consecutive
	 * values, and any other language takes the Japanese value. Here the spinner position is
	 * getLanguageCode + 2.
	 */
	public static int getLocaleSpinnerIndex(Locale l) {
		int index = 2;
		switch (l.getLanguage()) {
			case "ja":
				index = 2;
				break;
			case "en":
				index = 3;
				break;
			case "zh":
				index = 4;
				break;
			case "ko":
				index = 5;
				break;
		}
		return index;
	}

	/**
	 * Column position of a language in a tab-separated data line, equal to getLanguageCode + 3;
	 * buildRows and pickLocalizedValue read language text from this column.
	 */
	public static int getLanguageIndex(Locale l) {
		int index = 3;
		switch (l.getLanguage()) {
			case "ja":
				index = 3;
				break;
			case "en":
				index = 4;
				break;
			case "zh":
				index = 5;
				break;
			case "ko":
				index = 6;
				break;
		}
		return index;
	}

	/**
	 * Zero-based language number; an unknown language counts as Japanese (0).
	 */
	public static int getLanguageCode(Locale l) {
		int i = 0;
		switch (l.getLanguage()) {
			case "ja":
				i = 0;
				break;
			case "en":
				i = 1;
				break;
			case "zh":
				i = 2;
				break;
			case "ko":
				i = 3;
				break;
		}
		return i;
	}

	/**
	 * One-based counterpart of getLanguageCode; an unknown language gives 1, as Japanese does.
	 */
	public static int getLanguageCodeAlt(Locale l) {
		int i = 1;
		switch (l.getLanguage()) {
			case "ja":
				i = 1;
				break;
			case "en":
				i = 2;
				break;
			case "zh":
				i = 3;
				break;
			case "ko":
				i = 4;
				break;
		}
		return i;
	}

	public static String trimOrEmpty(String target) {
		String result = "";
		if (target == null) {
			return result;
		}
		return target.trim();
	}

	/**
	 * Matches on the language code alone, so regional variants such as zh-TW match through "zh".
	 */
	public static boolean isCjkLanguage(Locale l) {
		switch (l.getLanguage()) {
			case "zh":
			case "zhtw":
			case "ja":
			case "ko":
				return true;
		}
		return false;
	}

	/**
	 * Same as filterLines with raw, unnormalised comparison.
	 */
	public static ArrayList<String> filterLinesDefault(ArrayList<String> lines, int tag, String[] words, int rule, int col1, int col2) {
		return AppUtils.filterLines(lines, tag, words, rule, col1, col2, false, null);
	}

	/**
	 * Turns each matched line into a map from column index to text and appends it to rows, which
	 * is also returned. Columns 3 to 10 are language labels: <$X$> placeholders are replaced with
	 * coloured markup, then {$X_N$} rules are looked up in filteredLines. The other columns are
	 * copied unchanged. A row is kept only if its target-language column ends up non-empty and not
	 * emptyMarker.
	 */
	public static ArrayList<HashMap<Integer, String>> buildRows(ArrayList<String> filteredLines,
																Intent i,
																ArrayList<HashMap<Integer, String>> rows,
																ArrayList<String> matchedLines,
																boolean sourceAvailable,
																Locale srcLocale,
																Locale targetLocale) {
		for (String line : matchedLines) {
			HashMap<Integer, String> data = new HashMap<Integer, String>();
			// Lines with no tab, or starting with one, are skipped as not being data rows.
			if (line.indexOf("\t") <= 0) {
				continue;
			}
			StringTokenizer st = new StringTokenizer(line, "\t");
			for (int index = 0; st.hasMoreTokens(); index++) {
				int colIndex = index;
				if ((colIndex >= 3) && (colIndex <= 10)) {
					// Chooses the _SRC or _DST extras for this column. With sourceAvailable only
					// the source language's column reads _SRC; otherwise every column except the
					// source column does.
					boolean sourceLang = sourceAvailable ? (colIndex == getLanguageIndex(srcLocale)) : (colIndex != getLanguageIndex(srcLocale));
					String labelValue = st.nextToken();
					String formattedLabel = replaceDataPlaceholders(i, sourceLang, labelValue, true);
					formattedLabel = AppUtils.replaceExtraPlaceholders(i, filteredLines, sourceLang, formattedLabel);
					// Label columns that come out empty are left out of the map, so a blank target
					// column removes the whole row.
					if ((formattedLabel != null) && (formattedLabel.isEmpty() == false)) {
						data.put(Integer.valueOf(index), formattedLabel);
					}
				} else {
					String content = st.nextToken();
					data.put(Integer.valueOf(index), content);
				}
			}
			String value = data.get(Integer.valueOf(getLanguageIndex(targetLocale)));
			if ((value != null) && (value.isEmpty() == false) && (value.equals(AppUtils.emptyMarker) == false)) {
				rows.add(data);
			}
		}
		return rows;
	}

	/*
	 * ファイルコピー
	 */
	public static void copyFile(File src, File dst) {
		// Copies the file through NIO channels, closing both in finally. Failures are printed and
		// not thrown, so callers get no sign that the copy failed.
		FileChannel inChannel = null;
		FileChannel outChannel = null;
		try {
			inChannel = new FileInputStream(src).getChannel();
			outChannel = new FileOutputStream(dst).getChannel();
			inChannel.transferTo(0, inChannel.size(), outChannel);
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				if (inChannel != null) {
					inChannel.close();
				}
			} catch (IOException e1) {
			}
			try {
				if (outChannel != null) {
					outChannel.close();
				}
			} catch (IOException e2) {
			}
		}
	}

	/**
	 * Returns the input unchanged when it holds any character that is not a known digit or place
	 * unit, as with 千円. Only the whole-string forms listed below are read as zero.
	 */
	public static String japaneseNumberToDigits(String jp){
		if (jp == null || "".equals(jp)) {
			return "";
		} else if ("零".equals(jp) || "0".equals(jp)
				|| "０".equals(jp) || "〇".equals(jp)) {
			return "0";
		}
		int man = 0;   // 万・億の位までの合計
		int sen = 0;   // 千・百・十の位の合計
		int ichi = 0;  // 一の位の数字

		// Digits build up in ichi, 十百千 add into sen, and 万億 move sen+ichi into man. Example:
		// 二万三千五百 → man 20000, sen 3500, ichi 0 → "23500". A digit after a digit shifts the one
		// before it, so "25" is 25, and a 十 with no digit before it counts as ten.
		for(int i=0; i < jp.length(); i++){
			char c = jp.charAt(i);
			switch (c) {
				case '壱':
				case '一':
				case '１':
				case '1':
					ichi = ichi * 10 + 1;
					break;
				case '弐':
				case '二':
				case '２':
				case '2':
					ichi = ichi * 10 + 2;
					break;
				case '参':
				case '三':
				case '３':
				case '3':
					ichi = ichi * 10 + 3;
					break;
				case '四':
				case '４':
				case '4':
					ichi = ichi * 10 + 4;
					break;
				case '五':
				case '５':
				case '5':
					ichi = ichi * 10 + 5;
					break;
				case '六':
				case '６':
				case '6':
					ichi = ichi * 10 + 6;
					break;
				case '七':
				case '７':
				case '7':
					ichi = ichi * 10 + 7;
					break;
				case '八':
				case '８':
				case '8':
					ichi = ichi * 10 + 8;
					break;
				case '九':
				case '９':
				case '9':
					ichi = ichi * 10 + 9;
					break;
				case '十':
				case '拾':
					if(ichi==0) {
						ichi = 1;
					}
					sen += ichi*10;
					ichi = 0;
					break;
				case '百':
					if(ichi==0) {
						ichi = 1;
					}
					sen += ichi* 100;
					ichi = 0;
					break;
				case '千':
					if(ichi==0) {
						ichi = 1;
					}
					sen += ichi*1000;
					ichi = 0;
					break;
				// A bare 万 or 億 counts as one of that unit, so 万 gives 10000, and 一億二千万 gives
				// 100000000 + 20000000 = 120000000.
				case '万': {
					int part = sen + ichi;
					if(part==0) {
						part = 1;
					}
					man += part* 10000;
					sen = 0;
					ichi = 0;
					break;
				}
				case '億': {
					int part = sen + ichi;
					if(part==0) {
						part = 1;
					}
					man += part*100000000;
					sen = 0;
					ichi = 0;
					break;
				}
				default:
					// 位以外の文字列が指定されている
					// 例: 「千ドル」、「百万Euro」、「千円」など
					return jp;
			}
		}
		return String.valueOf(man + sen + ichi);
	}

	/**
	 * Collects each run of numeral characters (ASCII, full-width, kanji and place units), drops
	 * commas inside the run, and replaces the run with japaneseNumberToDigits. For example "三千円"
	 * becomes "3000円" and "1,500円" becomes "1500円". A run whose characters do not form a number
	 * comes back from that method unchanged.
	 */
	public static String convertNumeralsInText(String input) {
		if ((input == null)|| ("".equals(input))) {
			return "";
		}
		StringBuffer result = new StringBuffer();
		StringBuffer buffer = new StringBuffer();
		char[] nums = {'0','1','2','3','4','5','6','7','8','9','０','１','２','３','４','５','６','７','８','９','〇','一','二','三','四','五','六','七','八','九','零','壱','弐','参','拾','十','百','千','万','億',','};
		for(int i=0; i < input.length(); i++){
			char c = input.charAt(i);
			boolean flag = false;
			for (int j = 0; j < nums.length; j++) {
				if (c == nums[j]) {
					if (',' != nums[j]) {
						buffer.append(nums[j]);
					}
					flag = true;
					break;
				}
			}
			if (!flag) {
				if (buffer.length() > 0) {
					String b = japaneseNumberToDigits(buffer.toString());
					result.append(b);
					buffer.setLength(0);
				}
				result.append(c);
			}
		}
		// Flushes a run that reaches the end of the input, which the loop alone would miss.
		if (buffer.length() > 0) {
			String b = japaneseNumberToDigits(buffer.toString());
			result.append(b);
		}
		return result.toString();
	}

	/**
	 * Replaces each <$NAME$> with the Intent extra NAME_SRC or NAME_DST. With bold, found values
	 * get a red font tag and missing extras get placeholderHtml in a lighter colour; without it
	 * they are inserted plainly. An extra that exists but is empty leaves the placeholder text as
	 * it is.
	 */
	public static String replaceDataPlaceholders(Intent i, boolean sourceAvailable, String srcData, boolean bold) {
		String suffix = "";
		if (sourceAvailable) {
			suffix = "_SRC";
		} else {
			suffix = "_DST";
		}
		String res = srcData;
		// Intentから取り出した変数を代入する場合の処理
		Pattern pattern = Pattern.compile("<\\$[0-9A-Z_]*\\$>");
		Matcher m = pattern.matcher(res);

		while(m.find()){
			String v = m.group();
			String k = v.substring(2,v.length() - 2);
			String val = i.getStringExtra(k + suffix);
			if (val == null) {
				if (bold == false)	res = res.replace(v, placeholderHtml);
				else				res = res.replace(v, "<font color=\"#CCAA88\">" + placeholderHtml + "</font>");
			} else if (val.isEmpty() == false) {
				if (bold == false)	res = res.replace(v, val);
				else				res = res.replace(v, "<font color=\"#AA2222\">" + val + "</font>");
			}
		}
		
		return res;
	}

	/**
	 * Builds an extra name with the same _SRC or _DST suffix the placeholder methods use, for
	 * example "CITY" gives "CITY_DST" when sourceAvailable is false.
	 */
	public static String suffixWithDirection(String base, boolean sourceAvailable) {
		String suffix = "";
		if (sourceAvailable) {
			suffix = "_SRC";
			return base + suffix;
		} else {
			suffix = "_DST";
		}
		return base + suffix;
	}

	/**
	 * Three strings shared by every caller; each getter turns null into "", so the getters never
	 * return null.
	 */
	static String cachedValue = null;
	static String cachedExtra = null;
	static String cachedTitle = null;

	public static String getCachedTitle() {
		if (cachedTitle == null) {
			cachedTitle = "";
		}
		return cachedTitle;
	}

	public static void setCachedTitle(String value) {
		cachedTitle = value;
	}

	public static String getCachedValue() {
		if (cachedValue == null) {
			cachedValue = "";
		}
		return cachedValue;
	}

	public static void setCachedValue(String value) {
		cachedValue = value;
	}

	public static String getCachedExtra() {
		if (cachedExtra == null) {
			cachedExtra = "";
		}
		return cachedExtra;
	}

	public static void setCachedExtra(String value) {
		cachedExtra = value;
	}

	/**
	 * Stored only in static fields of the process; each getter turns null into "".
	 */
	static String key = null;
	static String password = null;
	static String sessionKey = null;

	public static String getKey() {
		if (key == null) {
			key = "";
		}
		return key;
	}

	public static void saveKey(String value) {
		key = value;
	}

	public static String getPassword() {
		if (password == null) {
			password = "";
		}
		return password;
	}

	public static void savePassword(String value) {
		password = value;
	}

	/**
	 * Has no getter in this class.
	 */
	public static void saveSessionKey(String value) {
		sessionKey = value;
	}

	public static String getLanguageKey(Locale l) {
		return l.getLanguage();
	}

	/**
	 * Reports true only when an active network exists and is connected; needs the Activity only to
	 * reach the connectivity service.
	 */
	public static boolean isOnline(Activity a) {
		ConnectivityManager manager = (ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getActiveNetworkInfo();
		return (info != null) && info.isConnected();
	}

	public static String findMatchingValue(String line, String value) {
		String v = "";
		if (value == null) {
			return v;
		}
		String[] column = line.split("\t");
		try {
			String[] formats = column[1].split("/");
			String[] values = column[2].split("/");
			v = "";
			boolean flag = false;
			for (int i = 0; i < formats.length; i++) {
				String str = formats[i];
				String[] keyfamily = str.split("\\+");
				for (String singlekey : keyfamily) {
					// noValueMarker matches any value; since "-" has no asterisks it then also
					// passes the equality check and the group loop stops here.
					if (singlekey.equals(AppUtils.noValueMarker)) {
						flag = true;
						v = "-" + values[i];
					}
					int matchType = 0;
					if (singlekey.startsWith("*") && singlekey.endsWith("*")) {
						matchType = 3;
					} else if (singlekey.startsWith("*")) {
						matchType = 2;
					} else if (singlekey.endsWith("*")) {
						matchType = 1;
					}
					String key = singlekey.replace("*", "");
					// A pattern made only of asterisks becomes empty and is skipped.
					if (key.isEmpty() == false) {
						switch (matchType) {
							case 1:
								// 前方一致
								if (value.startsWith(key)) {
									flag = true;
									v = "-" + values[i];
								}
								break;
							case 2:
								// 後方一致
								if (value.endsWith(key)) {
									flag = true;
									v = "-" + values[i];
								}
								break;
							case 3:
								// 中間の場合
								if (value.indexOf(key) >= 0) {
									flag = true;
									v = "-" + values[i];
								}
								break;
							default:
								// 一致
								if (value.equals(key)) {
									flag = true;
									v = "-" + values[i];
								}
								break;
						}
						if (flag) {
							break;
						}
					}
				}
				if (flag) {
					break;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return v;
	}

	/**
	 * Splits target by the regex previous, at most limit pieces, and joins the pieces in reverse
	 * order with next between them. After trimming, one trailing next is removed. For example
	 * "a,b,c" with ",", "-" and -1 gives "c-b-a". Regex characters in previous must be escaped by
	 * the caller.
	 */
	public static String splitAndJoin(String target, String previous, String next, int limit) {
		if ((target == null) || (target.isEmpty())) {
			return target;
		}
		String[] words = target.split(previous, limit);
		StringBuffer buff = new StringBuffer();
		for (int i = 0; i < words.length; i++) {
			if (i > 0) {
				buff.insert(0, next);
			}
			buff.insert(0, words[i]);
		}
		String r = buff.toString().trim();
		String last = next;
		if (!last.isEmpty() && r.endsWith(last)) {
			r = r.substring(0, r.length() - last.length());
		}
		return r;
	}

	/*
	 * 配列二つを結合する
	 */
	public static String[] concatArrays(String arr1[], String arr2[]) {
		// Both arrays must be non-null; elements are copied by reference.
		String concat[] = new String[arr1.length + arr2.length];
		System.arraycopy(arr1, 0, concat, 0, arr1.length);
		System.arraycopy(arr2, 0, concat, arr1.length, arr2.length);
		return concat;
	}

	/*
	 * 行を条件で絞り込む
	 */
	public  static ArrayList<String> filterLines(ArrayList<String> lines,
												 int tag,
												 String[] words,
												 int rule,
												 int col1,
												 int col2, boolean normalize, Locale l) {
		// Works within one section of lines: tag 0 means the lines before the first line starting
		// with "//", and tag n the lines after the nth such line up to the next. With words null
		// it returns every line of the section, or its column col2. Otherwise column col1 is
		// compared with each non-empty query by rule: 0 equal, 1 prefix, 2 suffix, 4 contains but
		// not equal, anything else contains. Matches are returned whole when col2 is -1, else as
		// column col2.
		ArrayList<String> retLines = new ArrayList<String>();
		if (lines == null) {
			return retLines;
		}
		int currentTag = 0;
		// 条件一致の場合
		int matchType = rule;
		// 最初のタグを確認
		boolean isTarget = true;
		if (tag != 0) {
			isTarget = false;
		}
		for (String line : lines) {
			if (line.startsWith("//")) {
				currentTag++;
				// Reaching a second separator after the wanted section ends the scan, so later
				// sections are never read.
				if (currentTag == tag) {
					isTarget = true;
				} else if (isTarget == true) {
					break;
				} else {
					isTarget = false;
				}
				continue;
			}
			if (isTarget == false) {
				continue;
			}
			String[] values = line.split("\t");
			boolean flag = false;
			// 条件なし
			if (words == null) {
				retLines.add(col2 == -1 ? line : values[col2]);
				continue;
			}
			// Lines too short to have column col1 are skipped; lines short of col2 still throw.
			if (values.length <= col1) {
				continue;
			}
			String value = line;
			if (col2 != -1) {
				value = values[col2];
			}
			String nv;
			if (normalize == false) {
				nv = values[col1];
			} else {
				// With normalize set, the column and each query are both passed through
				// normalizeForComparison, so "Tokyo." matches "tokyo" in an English locale.
				nv = normalizeForComparison(values[col1], l);
			}
			switch (matchType) {
				case 1:
					// 前方一致
					for (String q : words) {
						if (normalize) {
							q = normalizeForComparison(q, l);
						}
						if ((q.isEmpty() == false) && (nv.startsWith(q))) {
							flag = true;
							break;
						}
					}
					break;
				case 2:
					// 後方一致
					for (String q : words) {
						if (normalize) {
							q = normalizeForComparison(q, l);
						}
						if ((q.isEmpty() == false) && (nv.endsWith(q))) {
							flag = true;
							break;
						}
					}
					break;
				case 4:
					// not equal
					for (String q : words) {
						if (normalize) {
							q = normalizeForComparison(q, l);
						}
						if ((q.isEmpty() == false)
								&& (nv.indexOf(q) >= 0)
								&& (nv.equals(q) == false)) {
							flag = true;
							break;
						}
					}
					break;
				case 0:
					// 一致
					for (String q : words) {
						if (normalize) {
							q = normalizeForComparison(q, l);
						}
						if ((q.isEmpty() == false) && (nv.equals(q))) {
							flag = true;
							break;
						}
					}
					break;
				default:
					// 中間の場合
					for (String q : words) {
						if (normalize) {
							q = normalizeForComparison(q, l);
						}
						if ((q.isEmpty() == false) && (nv.indexOf(q) >= 0)) {
							flag = true;
							break;
						}
					}
					break;
			}
			if (flag) {
				retLines.add(value);
			}
		}
		return retLines;
	}

	/**
	 * Uses the same sections as filterLines, but any line starting with a single "/" counts as a
	 * separator. It returns the first line in section tag whose first tab column equals key, and
	 * "" when there is none or key is null.
	 */
	public static String findLineByKey(ArrayList<String> lines, int tag, String key) {
		if (key == null) {
			return "";
		}
		int currentTag = 0;
		// 最初のタグを確認
		boolean isTarget = true;
		if (tag != 0) {
			isTarget = false;
		}
		for (String line : lines) {
			if (line.startsWith("/")) {
				currentTag++;
				if (tag == currentTag) {
					isTarget = true;
				} else if (isTarget == true) {
					break;
				} else {
					isTarget = false;
				}
				continue;
			}
			if (isTarget == false) {
				continue;
			}
			String[] column = line.split("\t");
			if ((column.length > 0)
					&& (key.equals(column[0]))) {
				return line;
			}
		}
		return "";
	}

	/**
	 * Reads the column for l's language as given by getLanguageIndex and trims it. A line too
	 * short for that column gives "". With emptyToEmpty set, emptyMarker is also turned into "".
	 */
	public static String pickLocalizedValue(String[] cols, Locale l, boolean emptyToEmpty) {
		String selectedValue = "";
		try {
			int langIndex = getLanguageIndex(l);
			selectedValue = cols[langIndex].trim();
		} catch (Exception e) {
		}
		if ((emptyToEmpty) && (emptyMarker.equals(selectedValue))) {
			selectedValue = "";
		}
		return selectedValue;
	}

	/**
	 * The non-greedy match removes each tag separately, so "<b>x</b>" becomes "x". Because "."
	 * does not cross line breaks, a tag split over lines stays in the text.
	 */
	public static String stripHtmlTags(String value) {
		return value.replaceAll("<.+?>","");
	}

}
