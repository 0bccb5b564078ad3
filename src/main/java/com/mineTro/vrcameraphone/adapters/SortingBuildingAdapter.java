/*
 * Lists buildings as rows with a thumbnail and name for re-sorting inside the group edit screen,
 * backed directly by the list passed in. Reordering goes through remove and insert; insert also
 * marks the group edit fragment, reached through MainActivity, as edited and sets its static
 * reorder flag.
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
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.mineTro.vrcameraphone.MainActivity;
import com.mineTro.vrcameraphone.R;
import com.mineTro.vrcameraphone.group.GroupEditInfoFragment;
import com.mineTro.vrcameraphone.model.firebase.Buildings;

import java.util.List;

public class SortingBuildingAdapter extends BaseAdapter {

    Context context;
    LayoutInflater layoutInflater;
    List<Buildings> list;

    public SortingBuildingAdapter(List<Buildings> list, Context context) {
        this.list = list;
        this.context = context;
        layoutInflater = LayoutInflater.from(context);
   }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Buildings getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, which change whenever items are removed or inserted.
        return position;
    }

    public List<Buildings> getItems() {
        return list;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // A fresh row is inflated on every call instead of reusing convertView.
        convertView = layoutInflater.inflate(R.layout.item_building_for_group_sorting, null);
        ImageView thumbnailView = convertView.findViewById(R.id.panoImg);
        TextView categoryView = convertView.findViewById(R.id.projectName);

        // With a thumbnail, the color placeholder shows while the image loads; without one, the
        // same request carries the empty_bg_small drawable, which stays in place when there is
        // nothing to load.
        if (list.get(position).getData().getThumbnail() != null && !list.get(position).getData().getThumbnail().equals("")) {
            Glide.with(context)
                    .load(list.get(position).getData().getThumbnail())
                    .apply(new RequestOptions().centerCrop().placeholder(R.color.panorama_bg_before_upload))
                    .transition(new DrawableTransitionOptions().crossFade())
                    .into(thumbnailView);
        }
        else{
                Glide.with(context)
                        .load(list.get(position).getData().getThumbnail())
                        .apply(new RequestOptions().centerCrop().placeholder(R.drawable.empty_bg_small))
                        .transition(new DrawableTransitionOptions().crossFade())
                        .into(thumbnailView);
         }

        categoryView.setText(list.get(position).getData().getName());


        return convertView;
    }

    /**
     * Removing does not mark the group as edited. A move done as remove(2) followed by
     * insert(item, 0) is flagged only by the insert.
     */
    public void remove(int position) {
        list.remove(position);
        notifyDataSetChanged();
    }

    public void insert(Buildings building, int position) {
        // The index must be between 0 and the current size, or List.add throws
        // IndexOutOfBoundsException.
        list.add(position, building);
        notifyDataSetChanged();

        ((MainActivity) context).getmMyFragmentManager().getGroupEditInfoFragment().setEdited(true);
        GroupEditInfoFragment.bReorder = true;
    }

}
