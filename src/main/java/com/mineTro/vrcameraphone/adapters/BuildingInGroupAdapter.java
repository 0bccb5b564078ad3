/*
 * Shows a list of buildings as rows, each with a name, a panorama count, a thumbnail and hidden
 * share and floor views. getView either inflates a new row and caches its child views in a
 * ViewHolder stored as the row's tag, or reuses that holder from a recycled row. It then hands the
 * building, row and holder to bindToBuilding, which writes the data into the cached views.
 * Thumbnails are loaded asynchronously through Glide, with a placeholder chosen from the thumbnail
 * and panorama state.
 */
package com.mineTro.vrcameraphone.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.mineTro.vrcameraphone.R;
import com.mineTro.vrcameraphone.model.firebase.Buildings;

import java.util.List;

public class BuildingInGroupAdapter extends BaseAdapter {
    Context context;
    LayoutInflater layoutInflater;
    /**
     * The caller's list is kept by reference, not copied, so getCount, getItem and getView all
     * read its current contents.
     */
    List<Buildings> list;

    public BuildingInGroupAdapter(List<Buildings> list, Context context) {
        this.list = list;
        this.context = context;
        this.layoutInflater = LayoutInflater.from(context);
    }

    public int getCount() {
        return this.list.size();
    }

    public Buildings getItem(int i) {
        return this.list.get(i);
    }

    /**
     * The id is just the position, so it is not tied to a building and changes if the list is
     * reordered.
     */
    public long getItemId(int i) {
        return i;
    }

    public View getView(int i, View view, ViewGroup viewGroup) {
        ViewHolder viewHolder;
        // A null view means no recycled row is available; only then are the child views looked up,
        // so the costly findViewById calls happen once per row object rather than on every scroll.
        if (view == null) {
            view = this.layoutInflater.inflate(R.layout.item_building_for_group_main, null);
            viewHolder = new ViewHolder();
            viewHolder.nameView = (TextView) view.findViewById(R.id.projectName);
            viewHolder.panoramasView = (TextView) view.findViewById(R.id.projectCount);
            viewHolder.thumbnailView = (ImageView) view.findViewById(R.id.panoImg);
            viewHolder.share = (TextView) view.findViewById(R.id.share);
            viewHolder.floor = (TextView) view.findViewById(R.id.floor);
            viewHolder.checkBox = (ImageView) view.findViewById(R.id.checkBox);
            viewHolder.rootView = (RelativeLayout) view.findViewById(R.id.rootView);
            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }
        // Binding runs for new and recycled rows alike, so every view it sets replaces whatever an
        // earlier building wrote into the same row.
        bindToBuilding(this.list.get(i), view, viewHolder);
        return view;
    }

    void bindToBuilding(Buildings buildings, View view, ViewHolder viewHolder) {
        if (buildings.getData() != null) {
            viewHolder.nameView.setText(buildings.getData().getName());
            // Zero and one both take the singular: 0 gives "0 " plus pano, 3 gives "3 " plus
            // panos. With null panoramas the count is shown as 0.
            if (buildings.getPanoramas() != null) {
                TextView textView = viewHolder.panoramasView;
                StringBuilder sb = new StringBuilder();
                sb.append(buildings.getPanoramas().size());
                sb.append(" ");
                if (buildings.getPanoramas().size() > 1) {
                    sb.append(textView.getContext().getString(R.string.panos));
                } else {
                    sb.append(textView.getContext().getString(R.string.pano));
                }
                textView.setText(sb.toString());
            } else {
                viewHolder.panoramasView.setText("0 " + viewHolder.panoramasView.getContext().getString(R.string.pano));
            }
            // A null thumbnail and an empty one are treated alike, so only a non-empty string
            // takes this first branch.
            if (buildings.getData().getThumbnail() != null && !buildings.getData().getThumbnail().equals("")) {
                Glide.with(viewHolder.thumbnailView.getContext()).load(buildings.getData().getThumbnail()).apply(new RequestOptions().centerCrop().placeholder(R.color.panorama_bg_before_upload)).transition(new DrawableTransitionOptions().crossFade()).into(viewHolder.thumbnailView);
            } else if (buildings.getPanoramas() == null || buildings.getPanoramas().size() <= 0) {
                Glide.with(viewHolder.thumbnailView.getContext()).load(buildings.getData().getThumbnail()).apply(new RequestOptions().centerCrop().placeholder(R.drawable.empty_bg)).transition(new DrawableTransitionOptions().crossFade()).into(viewHolder.thumbnailView);
            } else {
                Glide.with(viewHolder.thumbnailView.getContext()).load(buildings.getData().getThumbnail()).apply(new RequestOptions().centerCrop().placeholder(R.color.panorama_bg_before_upload)).transition(new DrawableTransitionOptions().crossFade()).into(viewHolder.thumbnailView);
            }
            // The colour filter is cleared on each bind so that a tint left on a recycled row does
            // not carry over to this building.
            viewHolder.thumbnailView.clearColorFilter();
            viewHolder.share.setVisibility(View.GONE);
            viewHolder.floor.setVisibility(View.GONE);
        }
    }

    /**
     * Caches the row's child views so that binding only reads fields instead of searching the view
     * tree again.
     */
    class ViewHolder {
        ImageView checkBox;
        TextView floor;
        TextView nameView;
        TextView panoramasView;
        RelativeLayout rootView;
        TextView share;
        ImageView thumbnailView;

        ViewHolder() {
        }
    }
}
