/*
 * Question-and-answer screen built on InterpretActivity that, on its first start only, fills the
 * input and translation fields with the inherited default source and destination language values.
 */
package jp.ixvetor.MyInterpretAssist;

import android.os.Bundle;

public class InterfaceQaAnyActivity extends InterpretActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        tag = "InterfaceQaAnyActivity";
        selfActivity = this;
        setContentView(R.layout.activity_interface_qa_any);
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (restarted) return;


        inputText.setText(defaultSrcLang);
        transText.setText(defaultDstLang);

    }
}
