/*
 * Lists category names and filters them by a text query. Each row shows the label that
 * CategoryUtils derives from the stored name, and getView inflates a fresh row on every call.
 * ItemFilter builds a new list of matching names from the full listData and publishes it as
 * filteredData. After publishing it calls notifyDataSetChanged, so getCount, getItem and getView
 * then work from the filtered list.
 */
package com.mineTro.vrcameraphone.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.TextView;

import com.mineTro.vrcameraphone.R;
import com.mineTro.vrcameraphone.helpers.CategoryUtils;

import java.util.ArrayList;
import java.util.List;

public class CategoryAdapter extends BaseAdapter {
    Context context;
    List<String> filteredData;
    ItemFilter mFilter = new ItemFilter();
    LayoutInflater layoutInflater;
    List<String> listData;

    public CategoryAdapter(List<String> listData, Context context) {
        this.listData = listData;
        // Until the first filter result is published, both fields point at the same list.
        this.filteredData = listData;
        this.context = context;
        this.layoutInflater = LayoutInflater.from(context);
    }

    public int getCount() {
        return this.filteredData.size();
    }

    public String getItem(int i) {
        return this.filteredData.get(i);
    }

    public long getItemId(int i) {
        return i;
    }

    public View getView(int i, View view, ViewGroup viewGroup) {
        // The recycled view argument is ignored, so each call inflates a new row.
        View inflate = this.layoutInflater.inflate(R.layout.item_category, null);
        ((TextView) inflate.findViewById(R.id.category)).setText(CategoryUtils.getCatTranByCatName(this.filteredData.get(i), this.context));
        return inflate;
    }

    public Filter getFilter() {
        return this.mFilter;
    }

    class ItemFilter extends Filter {
        ItemFilter() {
        }

        protected Filter.FilterResults performFiltering(CharSequence charSequence) {
            // An empty query matches every name, because every string contains the empty string.
            String lowerCase = charSequence.toString().toLowerCase();
            Filter.FilterResults filterResults = new Filter.FilterResults();
            // Matching always starts from the full listData, never from the current filtered list,
            // so a new or shorter query brings back items that an earlier query hid.
            List<String> list = CategoryAdapter.this.listData;
            int size = list.size();
            ArrayList arrayList = new ArrayList(size);
            for (int i = 0; i < size; i++) {
                String str = list.get(i);
                // Both the raw name and the translated label are lowercased before matching,
                // so a label with capitals matches the query regardless of case.
                if (str.toLowerCase().contains(lowerCase) || CategoryUtils.getCatTranByCatName(str, CategoryAdapter.this.context).toLowerCase().contains(lowerCase)) {
                    arrayList.add(str);
                }
            }
            filterResults.values = arrayList;
            filterResults.count = arrayList.size();
            return filterResults;
        }

        protected void publishResults(CharSequence charSequence, Filter.FilterResults filterResults) {
            // Android calls this on the UI thread after performFiltering finishes, so the swap and
            // the refresh happen where the list view reads the data.
            CategoryAdapter.this.filteredData = (ArrayList) filterResults.values;
            CategoryAdapter.this.notifyDataSetChanged();
        }
    }
}
