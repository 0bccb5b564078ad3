// Stand-in for the com.kennyc:bottomsheet library (not served by Maven Central): a material bottom-sheet dialog
// that lists the visible items of a menu resource and reports the picked one to a BottomSheetListener.
package com.kennyc.bottomsheet;

import android.content.Context;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.annotation.MenuRes;
import androidx.appcompat.view.menu.MenuBuilder;

import com.google.android.material.bottomsheet.BottomSheetDialog;

import java.util.ArrayList;
import java.util.List;

public class BottomSheet extends BottomSheetDialog {
    private final List<MenuItem> items = new ArrayList<>();
    private BottomSheetListener listener;
    private int picked = -1;

    BottomSheet(Context context, Menu menu, BottomSheetListener listener) {
        super(context);
        this.listener = listener;
        List<CharSequence> titles = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.isVisible()) {
                items.add(item);
                titles.add(item.getTitle());
            }
        }
        ListView list = new ListView(context);
        list.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener((parent, view, position, id) -> {
            picked = position;
            if (this.listener != null) this.listener.onSheetItemSelected(items.get(position));
            dismiss();
        });
        setContentView(list);
        setOnShowListener(d -> {
            if (this.listener != null) this.listener.onSheetShown();
        });
        setOnDismissListener(d -> {
            if (this.listener != null) this.listener.onSheetDismissed(picked);
        });
    }

    public static class Builder {
        private final Context context;
        private final Menu menu;
        private BottomSheetListener listener;

        public Builder(Context context) {
            this.context = context;
            this.menu = new MenuBuilder(context);
        }

        public Builder setSheet(@MenuRes int menuRes) {
            new MenuInflater(context).inflate(menuRes, menu);
            return this;
        }

        public Builder setListener(BottomSheetListener listener) {
            this.listener = listener;
            return this;
        }

        public BottomSheet show() {
            BottomSheet sheet = new BottomSheet(context, menu, listener);
            sheet.show();
            return sheet;
        }
    }
}
