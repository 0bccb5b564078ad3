/*
 * Wraps a map from an outer string key to an inner map of string keys to Integer values. The
 * constructor creates the outer map empty, and the getter returns that same object, so callers
 * edit it in place.
 */
package com.mineTro.vrcameraphone.model.firebase;

import java.util.HashMap;
import java.util.Map;

public class GroupBuildingIndex {
    private Map<String,Map<String,Integer>> groupBuildingIndexMap;

    public GroupBuildingIndex(){
        groupBuildingIndexMap = new HashMap<>();
    }

    public Map<String, Map<String, Integer>> getGroupBuildingIndexMap() {
        return groupBuildingIndexMap;
    }

    public void setGroupBuildingIndexMap(Map<String, Map<String, Integer>> groupBuildingIndexMap) {
        this.groupBuildingIndexMap = groupBuildingIndexMap;
    }
}
