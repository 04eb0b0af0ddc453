/*
 * Pairs the Japanese intro text holder with Java's Japanese locale.
 */
package jp.ixvetor.MyInterpretAssist;

import java.util.Locale;

public class JapaneseLocaleIntro extends IntroTextJa{//日本語ロケール用クラス
    final static Locale japaneseLocale = Locale.JAPANESE;
}
