/*
 * Wraps a map from a string key to a list of Buildings, starting empty. The getter returns the
 * same map, so entries are added by changing it directly.
 */
package com.mineTro.vrcameraphone.model.firebase;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GroupFirstThreePhotoUrl {
    private Map<String, List<Buildings>> photoUrlMap;

    public GroupFirstThreePhotoUrl(){
        photoUrlMap = new HashMap<>();
    }

    public Map<String, List<Buildings>> getPhotoUrlMap() {
        return photoUrlMap;
    }

    public void setPhotoUrlMap(Map<String, List<Buildings>> photoUrlMap) {
        this.photoUrlMap = photoUrlMap;
    }
}
