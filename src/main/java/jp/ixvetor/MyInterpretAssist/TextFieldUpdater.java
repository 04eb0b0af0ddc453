/*
 * A Runnable base that holds an EditText and a string; configure sets both and returns this for
 * chaining.
 */
package jp.ixvetor.MyInterpretAssist;

import android.widget.EditText;

// run() is supplied by subclasses
abstract class TextFieldUpdater implements Runnable {

	EditText editText;
	String text;

	public TextFieldUpdater configure(EditText editText, String text) {
		this.editText = editText;
		this.text = text;
		return this;
	}

}
