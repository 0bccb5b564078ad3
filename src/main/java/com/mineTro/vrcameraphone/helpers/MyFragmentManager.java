/*
 * Creates one instance of each of 24 fragment classes up front and keeps them for the lifetime of
 * this object, so every getter returns the same fragment object on every call rather than a new
 * one. The constructor also registers all 24 in fragmentMap under the simple name of each
 * instance's runtime class. Callers can therefore find a fragment by a string such as
 * "SignInFragment" as well as through the typed getters. The typed fields and the map share the
 * same objects, and only the two setters can make them differ.
 */
package com.mineTro.vrcameraphone.helpers;

import android.content.Context;

import androidx.fragment.app.Fragment;

import com.mineTro.vrcameraphone.AddToGroupFragment;
import com.mineTro.vrcameraphone.GuideFragment;
import com.mineTro.vrcameraphone.NewGroupFragment;
import com.mineTro.vrcameraphone.PanonoConnectFragment;
import com.mineTro.vrcameraphone.PanonoLaunchFragment;
import com.mineTro.vrcameraphone.PanoramaSelectFragment;
import com.mineTro.vrcameraphone.ProfileEditFragment;
import com.mineTro.vrcameraphone.ProfileFragment;
import com.mineTro.vrcameraphone.UnityFragment;
import com.mineTro.vrcameraphone.building.BuildingDetailCopyPanoFragment;
import com.mineTro.vrcameraphone.building.BuildingDetailFragment;
import com.mineTro.vrcameraphone.building.BuildingDetailGroupFragment;
import com.mineTro.vrcameraphone.building.BuildingEditInfoFragment;
import com.mineTro.vrcameraphone.gallery.ImportPanonoFragment;
import com.mineTro.vrcameraphone.gallery.ImportPhotoFragment;
import com.mineTro.vrcameraphone.gallery.OnePressPhotoFragment;
import com.mineTro.vrcameraphone.group.GroupDetailFragment;
import com.mineTro.vrcameraphone.group.GroupEditBuildingFragment;
import com.mineTro.vrcameraphone.group.GroupEditInfoFragment;
import com.mineTro.vrcameraphone.mainpage.MainTabFragment;
import com.mineTro.vrcameraphone.signin.ForgetPasswdFragment;
import com.mineTro.vrcameraphone.signin.PickCountryFragment;
import com.mineTro.vrcameraphone.signin.SignInFragment;
import com.mineTro.vrcameraphone.signin.SignUpFragment;

import java.util.HashMap;
import java.util.Map;

public class MyFragmentManager {

    /**
     * One field per screen fragment; each is assigned once in the constructor, and only
     * profileEditFragment and mainTabFragment can be reassigned afterwards, through their setters.
     */
    UnityFragment u3dFragment;
    SignInFragment signInFragment;
    SignUpFragment signUpFragment;
    ImportPhotoFragment mImportPhotoFragment;
    ProfileFragment profileFragment;
    ProfileEditFragment profileEditFragment;
    ForgetPasswdFragment forgetPasswdFragment;
    GuideFragment guideFragment;
    BuildingDetailFragment mBuildingDetailFragment;
    MainTabFragment mainTabFragment;
    PickCountryFragment pickCountryFragment;
    GroupDetailFragment groupDetailFragment;
    BuildingEditInfoFragment buildingEditInfoFragment;
    PanoramaSelectFragment panoramaSelectFragment;
    NewGroupFragment newGroupFragment;
    AddToGroupFragment addToGroupFragment;
    BuildingDetailGroupFragment buildingDetailGroupFragment;
    GroupEditBuildingFragment groupEditBuildingFragment;
    GroupEditInfoFragment groupEditInfoFragment;
    BuildingDetailCopyPanoFragment buildingDetailCopyPanoFragment;
    PanonoLaunchFragment panonoLaunchFragment;
    PanonoConnectFragment panonoConnectFragment;
    ImportPanonoFragment importPanonoFragment;
    OnePressPhotoFragment onePressPhotoFragment;

    /**
     * Keyed by getClass().getSimpleName(), so each key is the bare class name without its package;
     * the 24 classes have distinct simple names, so no put overwrites another and the map ends up
     * with 24 entries.
     */
    Map<String, Fragment> fragmentMap;

    Context mContext;

    /**
     * Every fragment is built eagerly here, before any is shown, so constructing this manager runs
     * the no-argument constructor of each listed fragment class.
     */
    public MyFragmentManager(Context context) {

        u3dFragment = new UnityFragment();
        signInFragment = new SignInFragment();
        signUpFragment = new SignUpFragment();
        mImportPhotoFragment = new ImportPhotoFragment();
        profileFragment = new ProfileFragment();
        profileEditFragment = new ProfileEditFragment();
        forgetPasswdFragment = new ForgetPasswdFragment();
        guideFragment = new GuideFragment();
        mBuildingDetailFragment = new BuildingDetailFragment();
        mainTabFragment = new MainTabFragment();
        pickCountryFragment = new PickCountryFragment();
        groupDetailFragment = new GroupDetailFragment();
        buildingEditInfoFragment = new BuildingEditInfoFragment();
        panoramaSelectFragment = new PanoramaSelectFragment();
        newGroupFragment = new NewGroupFragment();
        addToGroupFragment = new AddToGroupFragment();
        buildingDetailGroupFragment = new BuildingDetailGroupFragment();
        groupEditBuildingFragment = new GroupEditBuildingFragment();
        groupEditInfoFragment = new GroupEditInfoFragment();
        buildingDetailCopyPanoFragment = new BuildingDetailCopyPanoFragment();
        panonoLaunchFragment = new PanonoLaunchFragment();
        panonoConnectFragment = new PanonoConnectFragment();
        importPanonoFragment = new ImportPanonoFragment();
        onePressPhotoFragment = new OnePressPhotoFragment();


        mContext = context;
        // The map is filled only after every field is assigned, because each put reads the field's
        // runtime class and would fail on a still-null field.
        fragmentMap = new HashMap<>();
        // Key example: the UnityFragment instance is stored under "UnityFragment", not under the
        // field name u3dFragment.
        fragmentMap.put(u3dFragment.getClass().getSimpleName(), u3dFragment);
        fragmentMap.put(signInFragment.getClass().getSimpleName(), signInFragment);
        fragmentMap.put(signUpFragment.getClass().getSimpleName(), signUpFragment);
        fragmentMap.put(profileFragment.getClass().getSimpleName(), profileFragment);
        fragmentMap.put(profileEditFragment.getClass().getSimpleName(), profileEditFragment);
        fragmentMap.put(forgetPasswdFragment.getClass().getSimpleName(), forgetPasswdFragment);
        fragmentMap.put(guideFragment.getClass().getSimpleName(), guideFragment);
        fragmentMap.put(mImportPhotoFragment.getClass().getSimpleName(), mImportPhotoFragment);
        fragmentMap.put(mBuildingDetailFragment.getClass().getSimpleName(), mBuildingDetailFragment);
        fragmentMap.put(mainTabFragment.getClass().getSimpleName(), mainTabFragment);
        fragmentMap.put(pickCountryFragment.getClass().getSimpleName(), pickCountryFragment);
        fragmentMap.put(groupDetailFragment.getClass().getSimpleName(), groupDetailFragment);
        fragmentMap.put(buildingEditInfoFragment.getClass().getSimpleName(), buildingEditInfoFragment);
        fragmentMap.put(panoramaSelectFragment.getClass().getSimpleName(), panoramaSelectFragment);
        fragmentMap.put(newGroupFragment.getClass().getSimpleName(), newGroupFragment);
        fragmentMap.put(addToGroupFragment.getClass().getSimpleName(), addToGroupFragment);
        fragmentMap.put(buildingDetailGroupFragment.getClass().getSimpleName(), buildingDetailGroupFragment);
        fragmentMap.put(groupEditBuildingFragment.getClass().getSimpleName(), groupEditBuildingFragment);
        fragmentMap.put(groupEditInfoFragment.getClass().getSimpleName(), groupEditInfoFragment);
        fragmentMap.put(buildingDetailCopyPanoFragment.getClass().getSimpleName(), buildingDetailCopyPanoFragment);
        fragmentMap.put(panonoLaunchFragment.getClass().getSimpleName(), panonoLaunchFragment);
        fragmentMap.put(panonoConnectFragment.getClass().getSimpleName(), panonoConnectFragment);
        fragmentMap.put(importPanonoFragment.getClass().getSimpleName(), importPanonoFragment);
        fragmentMap.put(onePressPhotoFragment.getClass().getSimpleName(), onePressPhotoFragment);
   }

    public UnityFragment getU3dFragment() {
        return u3dFragment;
    }

    public SignInFragment getSignInFragment() {
        return signInFragment;
    }

    public SignUpFragment getSignUpFragment() {
        return signUpFragment;
    }

    /**
     * Returns the same instance as getmImportPhotoFragment, since both read mImportPhotoFragment.
     */
    public ImportPhotoFragment getNewPhotoFragment() {
        return mImportPhotoFragment;
    }

    public ProfileFragment getProfileFragment() {
        return profileFragment;
    }

    public ForgetPasswdFragment getForgetPasswdFragment() {
        return forgetPasswdFragment;
    }

    public GuideFragment getGuideFragment() {
        return guideFragment;
    }

    /**
     * Returns the map object itself, so a caller's put or remove changes what later lookups
     * through this manager see.
     */
    public Map<String, Fragment> getFragmentMap() {
        return fragmentMap;
    }

    public ProfileEditFragment getProfileEditFragment() {
        return profileEditFragment;
    }

    /**
     * Replaces only the field; the "ProfileEditFragment" entry in fragmentMap still holds the
     * instance made in the constructor, so after this call the getter and a map lookup can return
     * different objects.
     */
    public void setProfileEditFragment(ProfileEditFragment profileEditFragment) {
        this.profileEditFragment = profileEditFragment;
    }

    public MainTabFragment getMainTabFragment() {
        return mainTabFragment;
    }

    /**
     * As with setProfileEditFragment, only the field changes; the "MainTabFragment" map entry
     * keeps the instance built in the constructor.
     */
    public void setMainTabFragment(MainTabFragment mainTabFragment) {
        this.mainTabFragment = mainTabFragment;
    }

    public BuildingEditInfoFragment getBuildingEditInfoFragment() {
        return buildingEditInfoFragment;
    }

    public GroupEditInfoFragment getGroupEditInfoFragment() {
        return groupEditInfoFragment;
    }

    public GroupDetailFragment getGroupDetailFragment() {
        return groupDetailFragment;
    }

    public BuildingDetailFragment getmBuildingDetailFragment() {
        return mBuildingDetailFragment;
    }

    public AddToGroupFragment getAddToGroupFragment() {
        return addToGroupFragment;
    }

    public GroupEditBuildingFragment getGroupEditBuildingFragment() {
        return groupEditBuildingFragment;
    }

    public BuildingDetailGroupFragment getBuildingDetailGroupFragment() {
        return buildingDetailGroupFragment;
    }

    /**
     * Same object that getNewPhotoFragment returns.
     */
    public ImportPhotoFragment getmImportPhotoFragment() {
        return mImportPhotoFragment;
    }

    public OnePressPhotoFragment getOnePressPhotoFragment() {
        return onePressPhotoFragment;
    }

    public ImportPanonoFragment getImportPanonoFragment() {
        return importPanonoFragment;
    }

    public PanonoLaunchFragment getPanonoLaunchFragment() {
        return panonoLaunchFragment;
    }

    public PanonoConnectFragment getPanonoConnectFragment() {
        return panonoConnectFragment;
    }
}
