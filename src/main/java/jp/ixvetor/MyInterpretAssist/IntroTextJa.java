/*
 * Holds the Japanese intro text; login replaces or clears it.
 */
package jp.ixvetor.MyInterpretAssist;

public class IntroTextJa{//日本語の紹介文用クラス
    static String introTextJa = "これは通訳アプリです。<br> 受付にご用の外国人の方は、話される言語を<b><i>タップ</i></b>してください。 ";
}
