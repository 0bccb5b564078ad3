/*
 * Takes a new group's name and passes it on. init fills the field from the "name" argument and
 * consumes that argument; it runs at creation and again each time the fragment is shown after
 * being hidden. Done rejects an empty name or one matching Utils.illegalTexts with a toast, and
 * otherwise hands the name in a bundle to AddToGroupFragment. Back and the home button close the
 * keyboard and return to MainTabFragment.
 */
package com.mineTro.vrcameraphone;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import com.mineTro.vrcameraphone.helpers.Utils;
import com.mineTro.vrcameraphone.mainpage.MainTabFragment;

import java.util.regex.Pattern;

/**
 * First step of creating a group: its name. Done checks the name as the tour naming dialog does
 * and hands it to AddToGroupFragment, where the group's tours are picked and the group is made.
 */
public class NewGroupFragment extends BackHandledFragment {

    EditText nameView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        setHasOptionsMenu(true);
        View view = inflater.inflate(R.layout.fragment_new_group, container, false);
        nameView = (EditText) view.findViewById(R.id.newGroupName);
        init();
        return view;
    }

    /**
     * Starts with an empty name, or with the "name" argument that AddToGroupFragment hands back.
     */
    void init() {
        Bundle args = getArguments();
        // The default "" also covers arguments that lack the key.
        nameView.setText(args != null ? args.getString("name", "") : "");
        if (args != null) {
            // Consumed, so a later show starts empty unless a new name is put in the arguments
            // first.
            args.remove("name");
        }
        ((MainActivity) getActivity()).addTextToActionBar(getString(R.string.new_group));
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        // Coming back after being hidden refills the field and sets the action-bar title again.
        if (!hidden) {
            init();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.done, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                interceptBackPressed();
                return true;
            case R.id.done:
                String name = nameView.getText().toString();
                // Only an exactly empty string is caught here. A name of spaces goes on to the
                // pattern test.
                if (name.equals("")) {
                    Toast.makeText(getContext(), getString(R.string.err_add_empty), Toast.LENGTH_SHORT).show();
                } else if (Pattern.compile(Utils.illegalTexts).matcher(name).find()) {
                    Toast.makeText(getContext(), getString(R.string.err_add_special_character), Toast.LENGTH_SHORT).show();
                } else {
                    // Closed before switching, so the keyboard does not stay open over the next
                    // screen.
                    Utils.closeKeyboard(getContext(), nameView);
                    Bundle bundle = new Bundle();
                    bundle.putString("name", name);
                    ((MainActivity) getActivity()).switchContent(NewGroupFragment.class.getSimpleName(), AddToGroupFragment.class.getSimpleName(), false, bundle);
                }
                // The menu item counts as handled whether or not the name was accepted.
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public boolean interceptBackPressed() {
        // Closing the keyboard comes first, while nameView is still on screen.
        Utils.closeKeyboard(getContext(), nameView);
        ((MainActivity) getActivity()).switchContent(NewGroupFragment.class.getSimpleName(), MainTabFragment.class.getSimpleName(), false);
        return true;
    }
}
