/*
 * Holds one package-visible static intro string that carries HTML line-break and bold-italic tags.
 */
package jp.ixvetor.MyInterpretAssist;

public class IntroText {

	static String intro = "\uc774\uac83\uc740 \ud1b5\uc5ed \uc571\uc785\ub2c8\ub2e4. <br>\uc6a9\uac74\uc774 \uc788\uc73c\uc2e0\u3000\uc678\uad6d\uc778 \ubd84\uc740  \ubaa8\uad6d\uc5b4\uc5b8\uc5b4\ub97c <b><i>\uc120\ud0dd</i></b> \ud574 \uc8fc\uc2ed\uc2dc\uc624.";

}
