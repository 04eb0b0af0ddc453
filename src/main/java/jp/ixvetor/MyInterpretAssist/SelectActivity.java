/*
 * Collects the value under SRC_LOCALE's language key from each map in the LIST extra and returns
 * one candidate as RESULT with RESULT_OK. When DISP_CANDIDATES is false it returns the first
 * candidate at once, without setting a layout; otherwise the user's tap on the list chooses.
 */
package jp.ixvetor.MyInterpretAssist;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import app.translate.AppUtils;

/**
 * Lists the recognition candidates; the tapped one is returned as RESULT.
 */
public class SelectActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ArrayList<HashMap<String, String>> list = (ArrayList<HashMap<String, String>>) getIntent().getSerializableExtra("LIST");
        String key = AppUtils.getLanguageKey((Locale) getIntent().getSerializableExtra("SRC_LOCALE"));
        final ArrayList<String> candidates = new ArrayList<>();
        for (HashMap<String, String> map : list) {
            // Maps without the key are skipped, so a position in candidates can differ from the
            // same position in LIST.
            if (map.get(key) != null) {
                candidates.add(map.get(key));
            }
        }
        // 候補を表示しない場合は最初の候補をそのまま返す
        if (!getIntent().getBooleanExtra("DISP_CANDIDATES", true)) {
            // An empty candidate list still returns RESULT_OK, with an empty string.
            returnResult(candidates.isEmpty() ? "" : candidates.get(0));
            return;
        }
        setContentView(R.layout.activity_select);
        ListView listView = findViewById(R.id.lvCandidates);
        listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, candidates));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                returnResult(candidates.get(position));
            }
        });
    }

    /**
     * Both the immediate return and a tap end here, setting RESULT_OK with a RESULT extra and
     * finishing.
     */
    private void returnResult(String text) {
        Intent data = new Intent();
        data.putExtra("RESULT", text);
        setResult(RESULT_OK, data);
        finish();
    }
}
