/*
 * Holds one device folder's metadata and the DeviceFileItem entries added to it. equals and
 * hashCode cover every field, including the file list, so DeviceFolderListFragment.updateView can
 * spot a folder whose contents changed and replace it in place.
 */
package com.lge.media.lgxboom.device.folderlist;

import com.lge.media.lgxboom.device.filelist.DeviceFileItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class FolderItem {
    /**
     * The counters start at -1 until a setter stores a value.
     */
    private int currentIndex = -1;
    private List<DeviceFileItem> files = new ArrayList<>();
    private int fileTotal = -1;
    private int folderId;
    private int index = -1;
    /**
     * Title and path start as empty strings rather than null, so getTitle is non-null unless
     * setTitle(null) is called.
     */
    private String path = new String();
    private int pageCount = -1;
    private String title = new String();

    public String getTitle() {
        return this.title;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public void addFile(DeviceFileItem deviceFileItem) {
        this.files.add(deviceFileItem);
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getPath() {
        return this.path;
    }

    public void setCurrentIndex(int currentIndex) {
        this.currentIndex = currentIndex;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public int getCurrentIndex() {
        return this.currentIndex;
    }

    public void setFolderId(int folderId) {
        this.folderId = folderId;
    }

    public int getFolderId() {
        return this.folderId;
    }

    public void setFileTotal(int total) {
        this.fileTotal = total;
    }

    public int getFileTotal() {
        return this.fileTotal;
    }

    public void setPageCount(int pageCount) {
        this.pageCount = pageCount;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof FolderItem)) {
            return false;
        }
        FolderItem folderItem = (FolderItem) o;
        // Files compare element by element through List.equals, so two folders match only when all
        // their file entries are equal and in the same order.
        if (this.index == folderItem.index && this.currentIndex == folderItem.currentIndex && this.folderId == folderItem.folderId && this.fileTotal == folderItem.fileTotal && this.pageCount == folderItem.pageCount && Objects.equals(this.title, folderItem.title) && Objects.equals(this.path, folderItem.path) && Objects.equals(this.files, folderItem.files)) {
            return true;
        }
        return false;
    }

    public int getPageCount() {
        return this.pageCount;
    }

    public DeviceFileItem getFile(int position) {
        // Positions at or past the end return null, while a negative position reaches
        // ArrayList.get and throws IndexOutOfBoundsException. Example: with 3 files, getFile(3)
        // gives null.
        if (this.files.size() > position) {
            return this.files.get(position);
        }
        return null;
    }

    public int getFileCount() {
        return this.files.size();
    }

    @Override
    public int hashCode() {
        // Hashes the same eight fields equals compares, so equal items get equal hash codes.
        return Objects.hash(new Object[]{Integer.valueOf(this.index), this.title, this.path, Integer.valueOf(this.currentIndex), Integer.valueOf(this.folderId), Integer.valueOf(this.fileTotal), Integer.valueOf(this.pageCount), this.files});
    }
}
