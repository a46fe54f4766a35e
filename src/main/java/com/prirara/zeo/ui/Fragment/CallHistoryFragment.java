/*
 * onCreate builds the list and fills it through reloadCalllog, and a tap returns the matching
 * number to the screen that started this one for a result. The adapter and numbers gain one entry
 * each per call, so a tapped position indexes straight into numbers.
 */
package com.prirara.zeo.ui.Fragment;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.prirara.zeo.R;
import com.prirara.zeo.db.CallLogHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the calls of the call log, newest first. Picking one hands its number back in the
 * "result" extra.
 */
public class CallHistoryFragment extends AppCompatActivity {
    /**
     * Static, so that reloadCalllog on any instance refreshes the list that is open.
     */
    static ArrayAdapter<String> callsAdapter;
    static List<String> numbers = new ArrayList<>();
    static CallLogHelper callLogHelper;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_call_history);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.actionbar_color)));

        callLogHelper = new CallLogHelper(this);
        callsAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        ListView callList = findViewById(R.id.call_list);
        callList.setAdapter(callsAdapter);
        callList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // numbers holds the bare number at the same index as the displayed row, which also
                // shows the name and duration.
                setResult(RESULT_OK, new Intent().putExtra("result", numbers.get(position)));
                finish();
            }
        });
        reloadCalllog();
    }

    /**
     * Reads the call log again into the list that is open; does nothing when none is.
     */
    public void reloadCalllog() {
        if (callsAdapter == null)
            return;
        callsAdapter.clear();
        numbers.clear();
        for (String[] call : callLogHelper.getCallLogs()) {
            numbers.add(call[0]);
            // Each row reads name, a line break, then the number and duration separated by two
            // spaces.
            callsAdapter.add(call[1] + "\n" + call[0] + "  " + call[2]);
        }
    }

    @Override
    public void onDestroy() {
        // With the static adapter cleared, reloadCalls made after this screen is gone leave
        // everything untouched.
        callsAdapter = null;
        super.onDestroy();
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }
}
