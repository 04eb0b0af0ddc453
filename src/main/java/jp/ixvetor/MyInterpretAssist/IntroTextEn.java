/*
 * Holds the English intro text, replaced or cleared during login.
 */
package jp.ixvetor.MyInterpretAssist;

public class IntroTextEn{//英語の紹介文用クラス
    static String introTextEn = "This is a translation application.<br>  To inquire at our reception desk, <b><i>tap</i></b> on the language you speak. ";
}
