/*
 * Holds one page of jukebox entries with its index, size and total count; items starts empty and
 * callers fill it.
 */
package com.lge.media.lgxboom.device.multijukebox;

import java.util.ArrayList;
import java.util.List;

public class JukeboxListener {

    public int pageIndex;
    public int pageSize;
    public int totalCount;
    public List<MultiJukeboxInfo> items;

    public JukeboxListener(int index, int size, int count) {

        items = new ArrayList<>();

        pageIndex = index;
        pageSize = size;
        totalCount = count;

    }

}
