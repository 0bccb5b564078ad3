/*
 * Holds one page of a panorama listing: a count, an offset, the items and a next value. Nothing
 * here sets or checks them, so a getter may return null, or zero for count.
 */
package com.mineTro.vrcameraphone.model.panono;

import java.util.ArrayList;

public class PanoramasResp {

    private int count;
    private String offset;
    private ArrayList<ItemResp> items;
    private String next;

    public int getCount() {
        return count;
    }

    public String getOffset() {
        return offset;
    }

    /**
     * Returns the stored list itself, so changes made by a caller also change this object's items.
     */
    public ArrayList<ItemResp> getItems() {
        return items;
    }

    public String getNext() {
        return next;
    }




}
