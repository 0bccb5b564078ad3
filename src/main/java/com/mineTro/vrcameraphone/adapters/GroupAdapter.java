/*
 * Backs a list of property groups, one row per group, showing its name, a building count and up to
 * three building thumbnails, plus a share button and a selection mark. Rows come from list, or
 * from filteredData while the static MainTabFragment.isSearchFocus flag is set. The ItemFilter
 * returned by getFilter rebuilds filteredData from list by name and refreshes the view. Each
 * getView call reuses or inflates a row and hands it to bindToProperties, which reads thumbnail
 * records from the hosting MainActivity and selection state from GroupFragment.selectMap. The
 * share button offers a viewer link or a QR code of that link, each sent through a system chooser.
 */
package com.mineTro.vrcameraphone.adapters;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.mineTro.vrcameraphone.Globals;
import com.mineTro.vrcameraphone.MainActivity;
import com.mineTro.vrcameraphone.R;
import com.mineTro.vrcameraphone.helpers.ShareBroadcastReceiver;
import com.mineTro.vrcameraphone.helpers.Utils;
import com.mineTro.vrcameraphone.mainpage.BuildingFragment;
import com.mineTro.vrcameraphone.mainpage.GroupFragment;
import com.mineTro.vrcameraphone.mainpage.MainTabFragment;
import com.mineTro.vrcameraphone.model.firebase.Buildings;
import com.mineTro.vrcameraphone.model.firebase.GroupFirstThreePhotoUrl;
import com.mineTro.vrcameraphone.model.firebase.Properties;
import com.mineTro.vrcameraphone.utils.AnalysisUtils;
import com.kennyc.bottomsheet.BottomSheet;
import com.kennyc.bottomsheet.BottomSheetListener;

import java.io.File;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GroupAdapter extends BaseAdapter {
    Context context;
    LayoutInflater layoutInflater;
    List<Properties> list;
    /**
     * Holds the last filter result; it starts as the same list object as list, so before any
     * filtering both modes show the same rows.
     */
    List<Properties> filteredData;
    /**
     * A single filter instance is kept and returned by getFilter, so every filter request goes
     * through this adapter's ItemFilter.
     */
    ItemFilter mFilter = new ItemFilter();
    /**
     * Written by the share click handler: reset on each click and set to a building id of the
     * clicked group, used only to decide whether the group is empty.
     */
    String buildingId = "";
    public GroupAdapter(List<Properties> list, Context context) {
        this.list = list;
        filteredData = list;
        this.context = context;
        this.layoutInflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        // getCount, getItem and getView all read the static isSearchFocus flag, so they agree only
        // while that flag does not change between the calls for one layout pass.
        return MainTabFragment.isSearchFocus?filteredData.size():list.size();
    }

    @Override
    public Properties getItem(int position) {
        return MainTabFragment.isSearchFocus?filteredData.get(position):list.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids do not follow a group when filtering or list
        // changes move it.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        final ViewHolder holder;
        // View holder pattern: child views are looked up once per inflated row and cached in its
        // tag, and recycled rows reuse them.
        if (convertView == null) {
            holder = new ViewHolder();

            // With a null parent the inflater does not apply the row root's layout parameters from
            // XML.
            convertView = layoutInflater.inflate(R.layout.item_group, null);

            holder.nameView = (TextView) convertView.findViewById(R.id.name);
            holder.count = (TextView) convertView.findViewById(R.id.count);
            holder.imageSubLayout = (LinearLayout)convertView.findViewById(R.id.imageSubLayout);
            holder.oneImageLayout = (RelativeLayout) convertView.findViewById(R.id.oneImageLayout);
            holder.threeImageLayout = (RelativeLayout)convertView.findViewById(R.id.imageLayout);
            holder.imageView0 = (ImageView)convertView.findViewById(R.id.panorama0);
            holder.imageView1 = (ImageView)convertView.findViewById(R.id.panorama1);
            holder.imageView2 = (ImageView)convertView.findViewById(R.id.panorama2);
            holder.imageView3 = (ImageView)convertView.findViewById(R.id.panorama3);
            holder.share = (TextView)convertView.findViewById(R.id.share);
            holder.checkBox = (ImageView)convertView.findViewById(R.id.checkBox);
            convertView.setTag(holder);
        }
        else{
            holder = (ViewHolder) convertView.getTag();
        }
        // Picks the same source list as getCount, so position indexes the list that was counted.
        final Properties model = MainTabFragment.isSearchFocus?filteredData.get(position):list.get(position);
        bindToProperties(model, holder);
        return convertView;
    }
    void bindToProperties(final Properties model, ViewHolder holder) {
        // The row's context is cast to MainActivity, so the adapter must be built with a
        // MainActivity context, because the inflater comes from it; otherwise this cast throws.
        final MainActivity activity = (MainActivity) holder.nameView.getContext();
        final GroupFirstThreePhotoUrl groupFirstThreePhotoUrl =  activity.getGroupFirstThreePhotoUrl();
        // Three or more buildings show the three-thumbnail layout, fewer show the single one. The
        // label is singular for 0 or 1 and plural otherwise, so 2 buildings give "2 " plus the
        // plural string.
        if(model.getData() != null) {
            holder.nameView.setText(model.getData().getName());

            if (model.getBuildings() != null) {
                if (model.getBuildings().size() >= 3) {
                    holder.threeImageLayout.setVisibility(View.VISIBLE);
                    holder.oneImageLayout.setVisibility(View.GONE);
                    holder.count.setText(model.getBuildings().size() + " " + holder.count.getContext().getString(R.string.buildings));
                } else {
                    // INVISIBLE keeps the three-image layout taking up its space, while the
                    // three-or-more branch removes the single layout with GONE.
                    holder.threeImageLayout.setVisibility(View.INVISIBLE);
                    holder.oneImageLayout.setVisibility(View.VISIBLE);
                    if (model.getBuildings().size() <= 1) {
                        holder.count.setText( model.getBuildings().size() + " " + holder.count.getContext().getString(R.string.building));
                    }
                    else{
                        holder.count.setText( model.getBuildings().size() + " " + holder.count.getContext().getString(R.string.buildings));
                    }
                }
            }
            else {
                holder.threeImageLayout.setVisibility(View.INVISIBLE);
                holder.oneImageLayout.setVisibility(View.VISIBLE);
                holder.count.setText("0 " + holder.count.getContext().getString(R.string.building));
            }
        }

        // Recycled rows drop the previous group's thumbnails before the new ones are loaded.
        Glide.with(holder.imageView0.getContext()).clear(holder.imageView0);
        Glide.with(holder.imageView1.getContext()).clear(holder.imageView1);
        Glide.with(holder.imageView2.getContext()).clear(holder.imageView2);
        Glide.with(holder.imageView3.getContext()).clear(holder.imageView3);
        // Groups with three or more buildings fill imageView1 to imageView3, groups with one or
        // two fill only imageView0, and empty groups get the empty background.
        if(model.getBuildings() != null){
            if(model.getBuildings().size() > 0){
                if (model.getBuildings().size() >= 3) {
                    if(model.getData() != null && model.getData().getObjectId() != null) {
                        // Building records for this group come from the map keyed by group
                        // objectId. A group with no entry keeps the views that were just cleared.
                        List<Buildings> buildingList = groupFirstThreePhotoUrl.getPhotoUrlMap().get(model.getData().getObjectId());
                        if(buildingList != null) {
                            // getBuildingIndex is JSON mapping building id to display position,
                            // and the ids at positions 0, 1 and 2 pick the three thumbnails.
                            // Example: {"a":0,"b":2,"c":1} sends a to imageView1, c to imageView2
                            // and b to imageView3.
                            Map<String, Integer> buildingIndex = convertToHashMap(model.getData().getBuildingIndex());
                            String building0 = "";
                            String building1 = "";
                            String building2 = "";
                            if(buildingIndex != null && buildingIndex.keySet() != null) {
                                for (String buildingId : buildingIndex.keySet()) {
                                    // equals against an int literal compares the boxed Integer by
                                    // value; indexes other than 0, 1 and 2 are ignored.
                                    if(buildingIndex.get(buildingId).equals(0)){
                                        building0 = buildingId;
                                    }
                                    else if(buildingIndex.get(buildingId).equals(1)){
                                        building1 = buildingId;
                                    }
                                    else if(buildingIndex.get(buildingId).equals(2)){
                                        building2 = buildingId;
                                    }
                                }
                            }
                            // Each building record is tested against the three chosen ids in order
                            // with else-if, so one record fills at most one slot.
                            for (Buildings b : buildingList) {
                                if(b.getData() != null) {
                                    if (b.getData().getObjectId().equals(building0)) {
                                            // A non-empty thumbnail URL loads with a neutral color
                                            // placeholder. An empty or null one still goes through
                                            // Glide, but with the empty-state drawable as
                                            // placeholder: the large one in the first slot, the
                                            // small one in the other two.
                                            if (b.getData().getThumbnail() != null && !b.getData().getThumbnail().equals("")) {
                                                Glide.with(holder.imageView1.getContext()).load(
                                                        b.getData().getThumbnail()).apply(new RequestOptions().centerCrop().fitCenter().placeholder(R.color.panorama_bg_before_upload)).transition(new DrawableTransitionOptions().crossFade()).into(holder.imageView1);
                                            } else {
                                                Glide.with(holder.imageView1.getContext()).load(b.getData().getThumbnail()).apply(new RequestOptions().centerCrop().fitCenter().placeholder(R.drawable.empty_bg)).transition(new DrawableTransitionOptions().crossFade()).into(holder.imageView1);
                                            }
                                    } else if (b.getData().getObjectId().equals(building1)) {
                                            if (b.getData().getThumbnail() != null && !b.getData().getThumbnail().equals("")) {
                                                Glide.with(holder.imageView2.getContext()).load(
                                                        b.getData().getThumbnail()).apply(new RequestOptions().centerCrop().fitCenter().placeholder(R.color.panorama_bg_before_upload)).transition(new DrawableTransitionOptions().crossFade()).into(holder.imageView2);
                                            } else {
                                                Glide.with(holder.imageView2.getContext()).load(b.getData().getThumbnail()).apply(new RequestOptions().centerCrop().fitCenter().placeholder(R.drawable.empty_bg_small)).transition(new DrawableTransitionOptions().crossFade()).into(holder.imageView2);
                                            }
                                    } else if (b.getData().getObjectId().equals(building2)) {
                                            if (b.getData().getThumbnail() != null && !b.getData().getThumbnail().equals("")) {
                                                Glide.with(holder.imageView3.getContext()).load(
                                                        b.getData().getThumbnail()).apply(new RequestOptions().centerCrop().fitCenter().placeholder(R.color.panorama_bg_before_upload)).transition(new DrawableTransitionOptions().crossFade()).into(holder.imageView3);
                                            } else {
                                                Glide.with(holder.imageView3.getContext()).load(b.getData().getThumbnail()).apply(new RequestOptions().centerCrop().fitCenter().placeholder(R.drawable.empty_bg_small)).transition(new DrawableTransitionOptions().crossFade()).into(holder.imageView3);
                                            }
                                    }
                                }
                            }
                        }
                    }
                }
                else{
                    // With one or two buildings, only the building at position 0 is shown, in the
                    // single image view.
                    if(groupFirstThreePhotoUrl.getPhotoUrlMap() != null && model.getData() != null && model.getData().getObjectId() != null) {
                        List<Buildings> buildingList = groupFirstThreePhotoUrl.getPhotoUrlMap().get(model.getData().getObjectId());
                        if(buildingList != null) {
                            Map<String, Integer> buildingIndex = convertToHashMap(model.getData().getBuildingIndex());
                            String building0 = "";
                            if(buildingIndex != null && buildingIndex.keySet() != null) {
                                for (String buildingId : buildingIndex.keySet()) {
                                    if(buildingIndex.get(buildingId).equals(0)){
                                        building0 = buildingId;
                                        // Stops at the first id whose index is 0.
                                        break;
                                    }
                                }
                            }
                            for (Buildings b : buildingList) {
                                if(b.getData() != null) {
                                    if (b.getData().getObjectId().equals(building0)) {
                                            if (b.getData().getThumbnail() != null && !b.getData().getThumbnail().equals("")) {
                                                Glide.with(holder.imageView0.getContext()).load(
                                                        b.getData().getThumbnail()).apply(new RequestOptions().centerCrop().fitCenter().placeholder(R.color.panorama_bg_before_upload)).transition(new DrawableTransitionOptions().crossFade()).into(holder.imageView0);
                                            } else {
                                                Glide.with(holder.imageView0.getContext()).load(b.getData().getThumbnail()).apply(new RequestOptions().centerCrop().fitCenter().placeholder(R.drawable.empty_bg)).transition(new DrawableTransitionOptions().crossFade()).into(holder.imageView0);
                                            }
                                        // Stops after the first matching record, so imageView0 is
                                        // loaded once.
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            else {
                // Zero buildings: the empty background is loaded directly and also serves as the
                // placeholder.
                Glide.with(holder.imageView0.getContext()).load(R.drawable.empty_bg).apply(new RequestOptions().centerCrop().fitCenter().placeholder(R.drawable.empty_bg)).transition(new DrawableTransitionOptions().crossFade()).into(holder.imageView0);
            }
        }
        else {
            // A group with no buildings map gets the same empty-state image.
            Glide.with(holder.imageView0.getContext()).load(R.drawable.empty_bg).apply(new RequestOptions().centerCrop().fitCenter().placeholder(R.drawable.empty_bg)).transition(new DrawableTransitionOptions().crossFade()).into(holder.imageView0);
        }

        // A new listener is set on every bind, so the click acts on this row's model and not on
        // the group the recycled row showed before.
        holder.share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                //Check if internet is available
                if (!Utils.haveInternet(v.getContext())) {
                    Toast.makeText(v.getContext(), v.getContext().getString(R.string.err_network), Toast.LENGTH_SHORT).show();
                    return;
                }
                // After the loop, buildingId holds the first key in the buildings map's iteration
                // order. It stays empty when the group has no buildings, and that blocks sharing.
                buildingId = "";
                if(model.getBuildings() != null) {
                    for (String id : model.getBuildings().keySet()) {
                        buildingId = id;
                        break;
                    }
                }
                if(buildingId.equals("")){
                    Toast.makeText(v.getContext(), v.getContext().getString(R.string.cant_share_empty_group), Toast.LENGTH_SHORT).show();
                    return;
                }
                // The switch below handles the share_link and share_qrcode items of this sheet.
                new BottomSheet.Builder(v.getContext())
                        .setSheet(R.menu.share_option_without_facebook)
                        .setListener(new BottomSheetListener() {
                            @Override
                            public void onSheetShown() { }

                            @Override
                            public void onSheetItemSelected(MenuItem item) {
                                switch (item.getItemId()){
                                    case R.id.share_link:
                                        Intent sendIntent = new Intent();
                                        sendIntent.setAction(Intent.ACTION_SEND);
                                        // The shared text is the viewer URL with the group's
                                        // objectId as the group query parameter.
                                        sendIntent.putExtra(Intent.EXTRA_TEXT, Globals.VIEWER_URL+"?group="+model.getData().getObjectId());
                                        sendIntent.setType("text/plain");

                                        Intent shareIntent;

                                        // From API 22 the chooser accepts an IntentSender that the
                                        // system fires with the chosen target, so
                                        // ShareBroadcastReceiver learns which app received the
                                        // group link. Older versions use the plain chooser.
                                        if (android.os.Build.VERSION.SDK_INT >= 22) {
                                            Intent broadcastIntent = new Intent(context, ShareBroadcastReceiver.class);
                                            broadcastIntent.putExtra(Intent.EXTRA_TITLE, "Group");
                                            broadcastIntent.putExtra(Intent.EXTRA_TEXT, model.getData().getObjectId());
                                            // Request code 0 with FLAG_CANCEL_CURRENT cancels any
                                            // earlier matching pending broadcast, so the receiver
                                            // gets this group's id and not a stale one.
                                            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, broadcastIntent, PendingIntent.FLAG_CANCEL_CURRENT);
                                            shareIntent = Intent.createChooser(sendIntent, v.getContext().getString(R.string.share_type_link), pendingIntent.getIntentSender());
                                        } else {
                                            shareIntent = Intent.createChooser(sendIntent, v.getContext().getString(R.string.share_type_link));
                                        }

                                        v.getContext().startActivity(shareIntent);
                                        // The analytics event is sent once the chooser starts,
                                        // whether or not the user finishes the share.
                                        AnalysisUtils.sendEventToAll("Share","Link");
                                        break;
                                    case R.id.share_qrcode:
                                        String content = Globals.VIEWER_URL + "?group=" + model.getData().getObjectId();
                                        Map<EncodeHintType, Object> hintMap = new EnumMap<EncodeHintType, Object>(EncodeHintType.class);
                                        hintMap.put(EncodeHintType.CHARACTER_SET, "UTF-8");

                                        // Set the error correction level to "H", which is the highest
                                        MultiFormatWriter writer = new MultiFormatWriter();
                                        try {
                                            hintMap.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.H);
                                            // The QR code is rendered at a fixed 150 by 150
                                            // pixels, and encode scales the code's modules to fit
                                            // that size.
                                            int WIDTH = 150;
                                            int HEIGHT = 150;
                                            BitMatrix matrix = writer.encode(content, BarcodeFormat.QR_CODE, WIDTH, HEIGHT, hintMap);
                                            Bitmap mQrcBitmap = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888);
                                            // Copies the BitMatrix into the bitmap one pixel at a
                                            // time, with i as x and j as y: set bits become black
                                            // and the rest white.
                                            for (int i = 0; i < WIDTH; i++) {
                                                for (int j = 0; j < HEIGHT; j++) {
                                                    mQrcBitmap.setPixel(i, j, matrix.get(i, j) ? Color.BLACK : Color.WHITE);
                                                }
                                            }
                                            // saveImage writes the bitmap and returns its path, or
                                            // null when it fails.
                                            String qrPath = BuildingFragment.saveImage(mQrcBitmap);
                                            if (qrPath == null) {
                                                Toast.makeText(v.getContext(), v.getContext().getString(R.string.post_share_fail), Toast.LENGTH_LONG).show();
                                                // This break leaves the switch, so a failed save
                                                // also skips the QRcode analytics event below.
                                                break;
                                            }
                                            File imagefile = new File(qrPath);
                                            Intent intent = new Intent(Intent.ACTION_SEND);
                                            intent.setType("image/jpeg");
                                            // The file is passed as a FileProvider content URI
                                            // under this authority, which must match the provider
                                            // the app declares, so the receiving app can read it.
                                            intent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(v.getContext(), "com.mineTro.vrcameraphone.fileprovider", imagefile));
                                            v.getContext().startActivity(Intent.createChooser(intent, v.getContext().getString(R.string.share_type_qrcode)));
                                        } catch (WriterException e) {
                                            e.printStackTrace();
                                        }
                                        AnalysisUtils.sendEventToAll("Share","QRcode");
                                        break;
                                }
                            }

                            @Override
                            public void onSheetDismissed(int which) { }
                        }).show();
            }
        });


        // Selection is keyed by group objectId in GroupFragment.selectMap. Both branches set the
        // check mark and all four color filters, so a recycled row does not keep the previous
        // group's mark or gray tint.
        if (model.getData() != null && model.getData().getObjectId() != null) {
            //Check if it is selected
            if (GroupFragment.selectMap != null && GroupFragment.selectMap.get(model.getData().getObjectId()) != null) {
                holder.checkBox.setImageDrawable(Utils.changeDrawableColor(context, R.drawable.selected, Globals.enterpriseColor));
                holder.checkBox.setVisibility(View.VISIBLE);
                // MULTIPLY with gray darkens the thumbnails of selected groups.
                holder.imageView0.setColorFilter(Color.GRAY,PorterDuff.Mode.MULTIPLY);
                holder.imageView1.setColorFilter(Color.GRAY,PorterDuff.Mode.MULTIPLY);
                holder.imageView2.setColorFilter(Color.GRAY,PorterDuff.Mode.MULTIPLY);
                holder.imageView3.setColorFilter(Color.GRAY,PorterDuff.Mode.MULTIPLY);
            } else {
                holder.checkBox.setVisibility(View.INVISIBLE);
                holder.imageView0.clearColorFilter();
                holder.imageView1.clearColorFilter();
                holder.imageView2.clearColorFilter();
                holder.imageView3.clearColorFilter();
            }
        }

        // Share is removed in edit mode and restored otherwise; both cases are set explicitly
        // because rows are recycled.
        if (MainTabFragment.isEditMode) {
            holder.share.setVisibility(View.GONE);
        } else {
            holder.share.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Parses a JSON object into a map of string keys to integers. The anonymous TypeToken subclass
     * carries the generic type that Gson needs. A null string gives null, which the callers check
     * before use.
     */
    public Map<String, Integer> convertToHashMap(String json) {
        Gson gson = new Gson();

        Map<String, Integer> buildingIndex = gson.fromJson(
                json, new TypeToken<HashMap<String, Integer>>(){}.getType());
        return buildingIndex;
    }

    /**
     * android.widget.Filter runs performFiltering on a worker thread and publishResults on the UI
     * thread.
     */
    class ItemFilter extends android.widget.Filter {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {

            // Always filters the full list, and matches keep their original order.
            int count = list.size();
            ArrayList<Properties> nlist = new ArrayList<Properties>(count);

            FilterResults results = new FilterResults();
            // A null constraint yields an empty result, not the full list.
            if(constraint == null){
                results.values = nlist;
                results.count = nlist.size();
                return results;
            }
            // Case-insensitive substring match: "hall" matches a group named "Main Hall".
            String filterString = constraint.toString().toLowerCase();

            for (int i = 0; i < count; i++) {
                Properties filterableString = list.get(i);
                if (list.get(i).getData().getName().toLowerCase().contains(filterString)) {
                    nlist.add(filterableString);
                }
            }

            results.values = nlist;
            results.count = nlist.size();

            return results;
        }

        @SuppressWarnings("unchecked")
        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Replaces filteredData with the new list, which is shown only while isSearchFocus is
            // set.
            filteredData= (ArrayList<Properties>)results.values;
            notifyDataSetChanged();
        }
    }

    public Filter getFilter() {
        return mFilter;
    }

    /**
     * Child views of one inflated row, stored in the row's tag.
     */
    class ViewHolder{
        TextView nameView;
        TextView count;
        LinearLayout imageSubLayout;
        RelativeLayout oneImageLayout;
        ImageView imageView0;
        ImageView imageView1;
        RelativeLayout threeImageLayout;
        ImageView imageView2;
        ImageView imageView3;
        TextView share;
        ImageView checkBox;
    }

}
