/*
 * Shows panoramas in a pick list for sharing, marking the selected ones and dimming those that
 * cannot be chosen for the given share type. getView recycles rows through a ViewHolder, and
 * bindToBuilding resets and then sets every visual state on each bind. Selection is read from the
 * static selectMap in PanoramaSelectFragment, keyed by object id; this adapter only reads it and
 * never changes it.
 */
package com.mineTro.vrcameraphone.adapters;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.mineTro.vrcameraphone.Globals;
import com.mineTro.vrcameraphone.PanoramaSelectFragment;
import com.mineTro.vrcameraphone.R;
import com.mineTro.vrcameraphone.helpers.Utils;
import com.mineTro.vrcameraphone.model.firebase.Panoramas;

import java.util.List;

public class PanoramaForSelectAdapter extends BaseAdapter {
    Context context;
    LayoutInflater layoutInflater;
    List<Panoramas> list;
    /**
     * Compared with "facebook" in bindToBuilding, so it must not be null.
     */
    String shareType;

    public PanoramaForSelectAdapter(List<Panoramas> list, Context context, String shareType) {
        this.list = list;
        this.context = context;
        layoutInflater = LayoutInflater.from(context);
        this.shareType = shareType;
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
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        // First use of a row: inflate it and keep its name, thumbnail and check views in the tag
        // for later recycling.
        if (convertView == null) {
            convertView = layoutInflater.inflate(R.layout.item_panorama, null);
            viewHolder = new ViewHolder();
            viewHolder.nameView = convertView.findViewById(R.id.name);
            viewHolder.thumbnailView = convertView.findViewById(R.id.panorama);
            viewHolder.checkBox = convertView.findViewById(R.id.check);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        Panoramas building = list.get(position);
        bindToBuilding(building, convertView, viewHolder);

        return convertView;
    }

    void bindToBuilding(Panoramas building, View convertView, ViewHolder viewHolder) {
        if (building.getData() != null) {
            viewHolder.nameView.setText(building.getData().getCategory());

            // A non-empty thumbnail is loaded centre-cropped, with the placeholder color shown
            // until a cross-fade brings in the image.
            if (building.getData().getThumbnail() != null && !building.getData().getThumbnail().equals("")) {
                Glide.with(viewHolder.thumbnailView.getContext())
                        .load(building.getData().getThumbnail())
                        .apply(new RequestOptions().centerCrop().placeholder(R.color.panorama_bg_before_upload))
                        .transition(new DrawableTransitionOptions().crossFade())
                        .into(viewHolder.thumbnailView);
            } else {
                // Clearing first cancels any load still pending for this recycled view, so an
                // image meant for an earlier row cannot arrive after the placeholder is set.
                Glide.with(viewHolder.thumbnailView.getContext()).clear(viewHolder.thumbnailView);
                viewHolder.thumbnailView.setImageResource(R.color.panorama_bg_before_upload);
            }
            // Reset to the unselected look before deciding, because a recycled row may still show
            // the previous item's check mark and tint.
            viewHolder.checkBox.setVisibility(View.INVISIBLE);
            viewHolder.thumbnailView.clearColorFilter();

            // Unless sharing to facebook, a panorama with either coordinate exactly 0 is drawn at
            // 30% opacity and gets no check mark. For example, latitude 0 with longitude 12.5 is
            // dimmed, while the same item is shown normally when shareType is facebook.
            if (!shareType.equals("facebook") &&
                    (building.getData().getGeoLatitude() == 0 || building.getData().getGeoLongitude() == 0)) {
                viewHolder.thumbnailView.setAlpha(0.3f);
            } else {
                viewHolder.thumbnailView.setAlpha(1.f);

                // A row counts as selected when selectMap holds a non-null value for its object
                // id; it then shows a check icon tinted with the enterprise color and a gray
                // multiply over the thumbnail.
                if (PanoramaSelectFragment.selectMap != null && PanoramaSelectFragment.selectMap.get(building.getData().getObjectId()) != null) {
                    viewHolder.checkBox.setImageDrawable(Utils.changeDrawableColor(context, R.drawable.selected, Globals.enterpriseColor));
                    viewHolder.checkBox.setVisibility(View.VISIBLE);

                    viewHolder.thumbnailView.setColorFilter(Color.GRAY, PorterDuff.Mode.MULTIPLY);
                } else {
                    viewHolder.checkBox.setVisibility(View.INVISIBLE);
                    viewHolder.thumbnailView.clearColorFilter();
                }
            }
        }
    }

    class ViewHolder {
        TextView nameView;
        ImageView thumbnailView;
        ImageView checkBox;
    }

}
