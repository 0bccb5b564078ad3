/*
 * Builds editable panorama rows with a hidden delete action behind a swipe layout, a category
 * label that opens category editing, and insert and remove operations that change the order. Every
 * change is written straight into the list passed to the constructor and reported to the building
 * edit fragment held by MainActivity, which collects deleted object ids and an edited flag. A
 * static field tracks the swipe row currently open across all instances, so opening one row first
 * closes the previously opened one.
 */
package com.mineTro.vrcameraphone.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.daimajia.swipe.SwipeLayout;
import com.mineTro.vrcameraphone.MainActivity;
import com.mineTro.vrcameraphone.R;
import com.mineTro.vrcameraphone.building.BuildingEditInfoFragment;
import com.mineTro.vrcameraphone.model.firebase.Panoramas;
import com.mineTro.vrcameraphone.utils.RTLUtils;

import java.util.List;

public class PanoramaEditAdapter extends BaseAdapter {

    Context context;
    LayoutInflater layoutInflater;
    List<Panoramas> list;
    /**
     * Shared by every adapter instance. It is cleared when its row detaches, so it does not keep
     * pointing at a view that has left the window.
     */
    static SwipeLayout lastOpenSwipeLayout;

    public PanoramaEditAdapter(List<Panoramas> list, Context context) {
        this.list = list;
        this.context = context;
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
        return position;
    }

    public List<Panoramas> getItems() {
        return list;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // A new row is inflated on every call and convertView is ignored, so each row's listeners
        // capture only this call's position and item.
        convertView = layoutInflater.inflate(R.layout.item_panorama_edit, null);
        TextView categoryView = convertView.findViewById(R.id.name);
        ImageView thumbnailView = convertView.findViewById(R.id.panorama);
        ImageView deleteNow = convertView.findViewById(R.id.delete);
        Button deleteButton = convertView.findViewById(R.id.delete_now);
        RelativeLayout rootView = convertView.findViewById(R.id.rootView);
        final SwipeLayout swipeLayout = convertView.findViewById(R.id.swipe);
        // User drags are turned off; the row opens only through the delete icon and closes through
        // the calls below.
        swipeLayout.setSwipeEnabled(false);
        swipeLayout.addDrag(SwipeLayout.DragEdge.Left, swipeLayout.findViewWithTag("Bottom3"));
        swipeLayout.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                // The shared reference is cleared only when it points at this row, so another row
                // detaching leaves the open row tracked.
                if (lastOpenSwipeLayout == swipeLayout) {
                    lastOpenSwipeLayout = null;
                }
            }
        });

        final Panoramas panoramas = list.get(position);
        if (panoramas.getData().getCategory() != null) {
            categoryView.setText(panoramas.getData().getCategory());
        }
        if (panoramas.getData().getThumbnail() != null) {
            Glide.with(thumbnailView.getContext())
                    .load(panoramas.getData().getThumbnail())
                    .apply(new RequestOptions().centerCrop())
                    .transition(new DrawableTransitionOptions().crossFade())
                    .into(thumbnailView);
        }
        // Any touch down on the row closes its swipe; returning false leaves the event unconsumed
        // so other handlers still receive it.
        rootView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(event.getAction()== MotionEvent.ACTION_DOWN)
                {
                    swipeLayout.close(true);
                   
                }

                return false;
            }
        });
        deleteNow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Close whichever row was opened before, so a single row shows its delete button
                // at a time.
                if (lastOpenSwipeLayout != null) {
                    lastOpenSwipeLayout.close(true);
                }
                // In right-to-left layouts the row opens from the left edge, otherwise from the
                // right.
                if (RTLUtils.isRTL())
                    swipeLayout.open(true, SwipeLayout.DragEdge.Left);
                else
                    swipeLayout.open(true, SwipeLayout.DragEdge.Right);


                lastOpenSwipeLayout = swipeLayout;

            }
        });
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The context must be a MainActivity. The object id is queued in the fragment's
                // delete list, the item leaves the shared list, and the fragment is flagged as
                // edited.
                MainActivity mainActivity = (MainActivity) context;
                mainActivity.getmMyFragmentManager().getBuildingEditInfoFragment().getListDeletePanorama().add(panoramas.getData().getObjectId());
                // Removal is by object, not by the captured position, so it removes this panorama
                // even if positions shifted after the row was bound.
                list.remove(panoramas);
                notifyDataSetChanged();

                ((MainActivity) context).getmMyFragmentManager().getBuildingEditInfoFragment().setEdited(true);
            }
        });

        categoryView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MainActivity mainActivity = (MainActivity) context;
                // The position is the one captured when this row was bound.
                mainActivity.getmMyFragmentManager().getBuildingEditInfoFragment().showEditCategoryMode(true, position);
            }
        });


        return convertView;
    }

    /**
     * Unlike insert, this sets neither the reorder flag nor the fragment's edited flag.
     */
    public void remove(int position) {
        list.remove(position);
        notifyDataSetChanged();
    }

    public void insert(Panoramas panoramas, int position) {
        // Static flag on the fragment class recording that the order changed; the edited flag is
        // set separately through MainActivity below.
        BuildingEditInfoFragment.bReorder = true;
        list.add(position, panoramas);
        notifyDataSetChanged();
        ((MainActivity) context).getmMyFragmentManager().getBuildingEditInfoFragment().setEdited(true);
    }

}
