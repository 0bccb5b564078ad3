/*
 * Supplies list rows showing each panorama's category name and thumbnail, binding items from the
 * given list by position. Rows are recycled through a ViewHolder stored in the view's tag. While
 * binding, it also lowers the building detail fragment's start index to the smallest panorama
 * index among the rows drawn so far, so that value depends on which rows have been displayed.
 */
package com.mineTro.vrcameraphone.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.signature.ObjectKey;
import com.mineTro.vrcameraphone.MainActivity;
import com.mineTro.vrcameraphone.R;
import com.mineTro.vrcameraphone.model.firebase.Panoramas;

import java.util.List;

public class PanoramaAdapter extends BaseAdapter {
    Context context;
    LayoutInflater layoutInflater;
    List<Panoramas> list;
    MainActivity mainActivity;

    public PanoramaAdapter(List<Panoramas> list, Context context) {
        this.list = list;
        this.context = context;
        // The context must be a MainActivity, or this cast throws ClassCastException; getView
        // reaches the building detail fragment through it.
        this.mainActivity = (MainActivity) context;
        layoutInflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Panoramas getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are plain positions, so they do not stay with an item when the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        // First use of a row: inflate it and cache its child views in the tag, so a recycled row
        // skips the findViewById lookups.
        if (convertView == null) {
            convertView = layoutInflater.inflate(R.layout.item_panorama, null);
            viewHolder = new ViewHolder();
            viewHolder.categoryView = convertView.findViewById(R.id.name);
            viewHolder.thumbnailView = convertView.findViewById(R.id.panorama);
            viewHolder.retry = convertView.findViewById(R.id.retry);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        final Panoramas panoramas = list.get(position);
        if (panoramas.getData().getCategory() != null) {
            viewHolder.categoryView.setText(panoramas.getData().getCategory());
        }

        // Keeps a running minimum. If the fragment's start index is 5 and this panorama's index is
        // 2, it becomes 2; an index of 7 leaves it at 5. Only rows that are actually bound count.
        if (panoramas.getData().getIndex() < mainActivity.getmMyFragmentManager().getmBuildingDetailFragment().getStartIndex()) {
            mainActivity.getmMyFragmentManager().getmBuildingDetailFragment().setStartIndex(panoramas.getData().getIndex());
        }

        if (panoramas.getData().getThumbnail() != null && !panoramas.getData().getThumbnail().equals("")) {
            viewHolder.retry.setVisibility(View.GONE);

            // The updatedAt value is the cache signature, so a panorama that was updated reloads
            // its thumbnail instead of reusing Glide's cached copy for the same URL.
            Glide.with(viewHolder.thumbnailView.getContext())
                    .load(panoramas.getData().getThumbnail())
                    .apply(new RequestOptions().signature(new ObjectKey(panoramas.getData().getUpdatedAt())).placeholder(R.color.panorama_bg_before_upload))
                    .into(viewHolder.thumbnailView);
        } else {
            // A null or empty thumbnail goes through the same request, with the retry icon hidden
            // and the placeholder color shown.
            viewHolder.retry.setVisibility(View.GONE);
            Glide.with(viewHolder.thumbnailView.getContext())
                    .load(panoramas.getData().getThumbnail())
                    .apply(new RequestOptions().signature(new ObjectKey(panoramas.getData().getUpdatedAt())).placeholder(R.color.panorama_bg_before_upload))
                    .into(viewHolder.thumbnailView);
        }

        return convertView;
    }

    class ViewHolder {
        TextView categoryView;
        ImageView retry;
        ImageView thumbnailView;
    }

}
