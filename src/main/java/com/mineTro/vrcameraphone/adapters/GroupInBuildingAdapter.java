/*
 * Lists groups so that one building can be assigned to them, marking each group that already
 * contains that building. setBuildingId chooses the building and should be called before rows
 * bind. bindToProperties then checks whether that id is a key of the group's buildings map, and
 * shows either a tinted check with a colored name or a hidden check with a gray name.
 */
package com.mineTro.vrcameraphone.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.mineTro.vrcameraphone.Globals;
import com.mineTro.vrcameraphone.R;
import com.mineTro.vrcameraphone.helpers.Utils;
import com.mineTro.vrcameraphone.model.firebase.Properties;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class GroupInBuildingAdapter extends BaseAdapter {
    Context context;
    LayoutInflater layoutInflater;
    List<Properties> list;
    /**
     * The building whose membership is shown. While it is null no group is marked, because
     * equals(null) is false.
     */
    String buildingId;

    public GroupInBuildingAdapter(List<Properties> list, Context context) {
        this.list = list;
        this.context = context;
        this.layoutInflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Properties getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public void setBuildingId(String buildingId){
        this.buildingId = buildingId;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        final ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();

            // Child views are looked up once per inflated row and cached in its tag, and recycled
            // rows reuse them.
            convertView = layoutInflater.inflate(R.layout.item_group_for_assign, null);

            holder.nameView = (TextView) convertView.findViewById(R.id.name);
            holder.checkBox = (ImageView)convertView.findViewById(R.id.check);
            convertView.setTag(holder);
        }
        else{
            holder = (ViewHolder) convertView.getTag();
        }
        Properties model = list.get(position);
        bindToProperties(model, holder);
        return convertView;
    }

    void bindToProperties(final Properties model, final ViewHolder holder) {
        if(model.getData() != null) {
            holder.nameView.setText(model.getData().getName());
        }

        if (model != null && model.getData() != null) {

            // The keys of the group's buildings map are building ids, so the loop below checks
            // whether this.buildingId is one of them.
            Map<String, String> buildingIndex = model.getBuildings();
            if(buildingIndex != null) {
                Set<String> buildingIds = buildingIndex.keySet();
                if (buildingIds != null) {
                    boolean isExist = false;
                    for (String id : buildingIds) {
                        if (id.equals(this.buildingId)) {
                            isExist = true;
                            break;
                        }
                    }
                    // Every branch sets both the check visibility and the text color, so a
                    // recycled row cannot keep the previous group's marking.
                    if (isExist) {
                        holder.checkBox.setVisibility(View.VISIBLE);
                        holder.checkBox.setImageDrawable(Utils.changeDrawableColor(holder.checkBox.getContext(),R.drawable.selected,Globals.enterpriseColor));
                        holder.nameView.setTextColor(Globals.enterpriseColor);
                    } else {
                        holder.checkBox.setVisibility(View.INVISIBLE);
                        holder.nameView.setTextColor(Color.parseColor("#808080"));
                    }
                } else {
                    holder.checkBox.setVisibility(View.INVISIBLE);
                    holder.nameView.setTextColor(Color.parseColor("#808080"));
                }
            }
            else{
                holder.checkBox.setVisibility(View.INVISIBLE);
                holder.nameView.setTextColor(Color.parseColor("#808080"));
            }
        } else {
            // When the data is missing the name is also cleared, which the first block leaves
            // unchanged.
            holder.nameView.setText("");
            holder.checkBox.setVisibility(View.INVISIBLE);
            holder.nameView.setTextColor(Color.parseColor("#808080"));
        }

    }

    /**
     * Parses a JSON object into a string-to-integer map with Gson, using a TypeToken to carry the
     * generic type. A null string gives null.
     */
    public Map<String, Integer> convertToHashMap(String json) {
        Gson gson = new Gson();

        Map<String, Integer> buildingIndex = gson.fromJson(
                json, new TypeToken<HashMap<String, Integer>>(){}.getType());
        return buildingIndex;
    }

    class ViewHolder{
        TextView nameView;
        ImageView checkBox;
    }

}
