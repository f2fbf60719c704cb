/*
 * Plain holder that pairs a send item's name with its size; both fields are public and mutable.
 */
package com.lge.media.lgxboom.device;

/**
 * Represents the item to send.
 */
public class SendItem {
    public String name;
    public int size;

    /**
     * Constructor.
     */
    public SendItem(String name, int size) {
        this.name = name;
        this.size = size;
    }
}
