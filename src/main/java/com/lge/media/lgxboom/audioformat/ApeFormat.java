/*
 * Registers the Monkey's Audio MIME type as a lossless format whose detect always reports no
 * match, so it supplies only its constructor defaults.
 */
package com.lge.media.lgxboom.audioformat;

public class ApeFormat extends AudioFormat {
    private static final String[] mimeTypes = { "audio/ape",  };

    public ApeFormat() {
        super();
        codecName = "Monkey's Audio";
        compression = CompressionType.LOSSLESS;
    }

    public boolean detect(String uriString) {
        return false;
    }

    @Override
    protected String[] getMimeTypes() {
        return mimeTypes;
    }
}
