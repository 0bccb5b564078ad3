/*
 * Shows the groups whose "Owner" field in the "properties" node matches the current user, and
 * handles clicks on them. The user id is read from the profile JSON stored under "DB_KEY_PROFILE",
 * and getQuery uses it to filter the list. In edit mode a click toggles the group in the static
 * selectMap, which is shared by every instance; otherwise the click opens the group's detail
 * screen. Adding a group first checks for a network connection and for expiry, and the back button
 * is passed on to the main tab fragment.
 */
package com.mineTro.vrcameraphone.mainpage;

import android.os.Bundle;
import android.widget.Toast;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.Query;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.mineTro.vrcameraphone.FirebaseUIFragmentGroupBase;
import com.mineTro.vrcameraphone.MainActivity;
import com.mineTro.vrcameraphone.NewGroupFragment;
import com.mineTro.vrcameraphone.R;
import com.mineTro.vrcameraphone.applications.BaseApplication;
import com.mineTro.vrcameraphone.group.GroupDetailFragment;
import com.mineTro.vrcameraphone.helpers.AlertHelper;
import com.mineTro.vrcameraphone.helpers.PermissionHelper;
import com.mineTro.vrcameraphone.helpers.Utils;
import com.mineTro.vrcameraphone.model.firebase.Properties;
import com.mineTro.vrcameraphone.model.users.Profile;

import java.util.HashMap;
import java.util.Map;

public class GroupFragment extends FirebaseUIFragmentGroupBase
{
    /**
     * Holds the selected group object ids. A key that is present means the group is selected, and
     * its value is always true.
     */
    public static Map<String, Boolean> selectMap = new HashMap<>();
    private Profile profile;
    private String userId;

    @Override
    public Query getQuery(DatabaseReference databaseReference)
    {
        String profileString = ((BaseApplication) BaseApplication.getAppContext())
                .getDataFromDb("DB_KEY_PROFILE");

        Gson gson = new Gson();
        // If parsing fails, the exception is ignored and profile and userId keep their previous
        // values.
        try
        {
            profile = gson.fromJson(profileString, Profile.class);
            userId = profile.getObjectId();
        }
        catch (JsonParseException e)
        {

        }

        String collection_properties = "properties";

        // groups owned by the current user
        Query firebaseQuery = databaseReference
                .child(collection_properties).orderByChild("Owner").equalTo(userId);

        return firebaseQuery;
    }

    @Override
    public void onGroupClick(Properties properties, String dbKey)
    {
        MainActivity mainActivity = (MainActivity) getActivity();
        mainActivity.getmMyFragmentManager().getMainTabFragment();
        if (MainTabFragment.isEditMode)
        {
            // Toggles the selection. Clicking group "a" once adds "a"=true, and clicking it again
            // removes "a".
            if (selectMap != null && selectMap.get(properties.getData().getObjectId()) != null)
            {
                selectMap.remove(properties.getData().getObjectId());
            }
            else
            {
                selectMap.put(properties.getData().getObjectId(), true);
            }
            // Redraws the list so the selection change shows, then updates the selected-count text
            // in the action bar.
            mAdapter.notifyDataSetChanged();
            mainActivity.getmMyFragmentManager().getMainTabFragment().refreshActionBarTextSelectCount();
        }
        else
        {
            Bundle bundle = new Bundle();
            // The detail screen gets the Properties object under the key "Properties" and the
            // database key under "objectId".
            bundle.putSerializable(Properties.class.getSimpleName(), properties);
            bundle.putString("objectId", dbKey);

            mainActivity.addTextToActionBar("");
            mainActivity.switchContent(MainTabFragment.class.getSimpleName(), GroupDetailFragment.class.getSimpleName(), false, bundle);
        }
    }

    public void refresh()
    {
        // Recreates the adapter through the base class.
        setAdapter();
    }

    public void notifyDataSetChanged()
    {
        // The adapter may not exist yet, so the call is skipped while it is null.
        if (mAdapter != null)
            mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onAddClick()
    {
        // The network check runs first and returns early, so the expiry check is never reached
        // when offline.
        if (!Utils.haveInternet(getContext()))
        {
            Toast.makeText(getContext(), getContext().getString(R.string.err_network), Toast.LENGTH_SHORT).show();
            return;
        }

        if (PermissionHelper.isExpired())
        {
            // When expired, the user gets the denied alert, and its callback runs openMweb on the
            // activity.
            AlertHelper.showFunctionDeniedAlert(getContext(), 3, new Utils.AlertDialogCallback()
            {
                @Override
                public void alertDialogCallback()
                {
                    MainActivity mainAct = (MainActivity)getActivity();
                    mainAct.openMweb();
                }
            });
        }
        else
        {
            MainActivity activity = (MainActivity) getContext();
            activity.switchContent(MainTabFragment.class.getSimpleName(), NewGroupFragment.class.getSimpleName(), false);
        }
    }

    @Override
    public boolean interceptBackPressed()
    {
        MainActivity activity = (MainActivity) getContext();
        activity.getmMyFragmentManager().getMainTabFragment().onBackClick();
        // Delegates to the main tab fragment, then always returns true.
        return true;
    }

    @Override
    public void showAddCard(boolean isShown)
    {
        super.showAddCard(isShown);
    }
}
