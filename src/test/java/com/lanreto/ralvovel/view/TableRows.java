package com.lanreto.ralvovel.view;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lanreto.ralvovel.R;

import java.util.ArrayList;
import java.util.List;

/** Reads the rows a table screen shows. */
final class TableRows {
    /** The item_title of every row on screen, and "没有更多了" for the end marker. */
    static List<String> titles(Activity table) {
        RecyclerView list = table.findViewById(R.id.recyclerView);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView title = row.findViewById(R.id.item_title);
            titles.add(title != null ? title.getText().toString() : ((TextView) row).getText().toString());
        }
        return titles;
    }

    /** The TextView with the id in the row whose title is given. */
    static String cell(Activity table, String title, int id) {
        RecyclerView list = table.findViewById(R.id.recyclerView);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView t = list.getChildAt(i).findViewById(R.id.item_title);
            if (t != null && title.equals(t.getText().toString())) {
                return ((TextView) list.getChildAt(i).findViewById(id)).getText().toString();
            }
        }
        return null;
    }
}
