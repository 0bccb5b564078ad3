/*
 * Answers plan and account questions about the signed-in user from the shared UserData.profile:
 * expiry, building limits, user generation and plan category. isReachedMaxBuilding also reads the
 * building list held in FirebaseUIFragmentBuildingBase and counts buildings differently depending
 * on the plan. Only the first three methods check for a null profile.
 */
package com.mineTro.vrcameraphone.helpers;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.mineTro.vrcameraphone.FirebaseUIFragmentBuildingBase;
import com.mineTro.vrcameraphone.model.firebase.Buildings;
import com.mineTro.vrcameraphone.utils.Log;

public class PermissionHelper {


    public static boolean isExpired() {
        if (UserData.profile == null)
            return true;

        // -1 marks an account that never expires; otherwise expiredAt is compared as epoch
        // milliseconds, and a value equal to the current time already counts as expired.
        if (UserData.profile.getExpiredAt() == -1L)
            return false;

        return UserData.profile.getExpiredAt() <= System.currentTimeMillis();
    }

    public static boolean hitBuildingLimit (int buildingNum) {
        if (UserData.profile == null)
            return true;

        long buildingLimit = UserData.profile.getPlan().getCustomSetting().getLiveToursNumber();

        // Example: with a limit of 5, 4 buildings gives false and 5 gives true.
        return buildingNum >= buildingLimit;
    }


    public static boolean isV1User () {
        if (UserData.profile == null)
            return false;

        // Comparisons ignore case; any type other than the four listed, including an empty string,
        // counts as v1.
        if (UserData.profile.getUserType().equalsIgnoreCase("adminv2"))
            return false;

        if (UserData.profile.getUserType().equalsIgnoreCase("agentv2"))
            return false;

        if (UserData.profile.getUserType().equalsIgnoreCase("adminv3"))
            return false;

        return !UserData.profile.getUserType().equalsIgnoreCase("userv3");

    }

    /**
     * 是否年费用户
     * @return true：年费用户   false：非年费用户
     */
    public static boolean isAnnualUser () {
        // TextUtils.equals returns false for a null category, so no null check is needed here.
        return TextUtils.equals(UserData.profile.getPlan().getCategory(), "contract_year");
    }

    /**
     * 是否 PBU 用户
     */
    public static boolean isPBUUser() {
        String category = UserData.profile.getPlan().getCategory();
        if (category == null) {
            return false;
        }
        // Example: a category "contract_month" counts as PBU, while "contract_year" is annual and
        // therefore not PBU.
        return UserData.profile.getPlan().getCategory().startsWith("contract_") && !isAnnualUser();
    }

    public static boolean isBasicUser() {
        return TextUtils.equals(UserData.profile.getPlan().getTitle(), "Basic");
    }


    /**
     * 判断是否达到最大建筑上限
     * @return true：已达到最大上限     false：未达到最大上限
     */
    public static boolean isReachedMaxBuilding () {
        Gson gson = new Gson();
        // Logs the plan as JSON on every call, before any decision is made.
        Log.json(gson.toJson(UserData.profile.getPlan()));
        // ycaccount 不限制上传 Building
        if (UserData.isYcAccount()) {
            return false;
        }

        // 将 unavailable 的 building 排除掉再做判断
        int count = 0;
        // 年费用户计算是否达到最大建筑上限时需要去掉 unavailable 的 building
        if (isBasicUser()) {
            // Basic plans count every building, unavailable ones included.
            return FirebaseUIFragmentBuildingBase.listBuildings.size() >= UserData.profile.getPlan().getMAX_BUILDING();
        } else {
            for (Buildings currentItem: FirebaseUIFragmentBuildingBase.listBuildings) {
                if (!currentItem.getData().getUnavailable()) {
                    ++count;
                }
            }
            // Only annual users can reach the limit in this branch; other non-Basic plans get
            // false however many available buildings they have.
            if (isAnnualUser() && count >=UserData.profile.getPlan().getMAX_BUILDING()) {
                return true;
            }
        }
        return false;
    }
}
