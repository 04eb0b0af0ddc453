/*
 * Holds the Chinese intro text; login replaces or clears it.
 */
package jp.ixvetor.MyInterpretAssist;

public class IntroTextZh{//中文の紹介文用クラス
    static String introTextZh = "这是翻译软件。<br> 有业务想在前台咨询的<i>外国顾客</i>，请<b><i>选择</i></b>交流的语言。 ";
}
