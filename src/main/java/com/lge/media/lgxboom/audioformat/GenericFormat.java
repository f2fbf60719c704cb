/*
 * Placeholder format that answers to a single MIME type, either audio/generic or the one passed
 * in, and never detects a file.
 */
package com.lge.media.lgxboom.audioformat;

public class GenericFormat extends AudioFormat{
    private String mimeType;

    public GenericFormat() {
        super();
        mimeType = "audio/generic";
    }

    public GenericFormat(String mime) {
        super();
        mimeType = mime;
    }

    @Override
    protected String[] getMimeTypes() {
        return new String[] {mimeType,  };
    }

    public boolean detect(String uriString)
    {
        return false;
    }

}
