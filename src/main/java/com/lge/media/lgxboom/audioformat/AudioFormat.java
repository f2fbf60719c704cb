/*
 * Base type for per-codec audio descriptions, plus a lazily built registry that maps MIME types to
 * one shared instance per format. Subclasses fill the protected fields from a file in detect, and
 * toString turns them into display lines. forMimeType is the entry point: it builds the registry
 * on first use and falls back to a generic entry for unknown types.
 */
package com.lge.media.lgxboom.audioformat;

import java.io.FileNotFoundException;
import java.util.HashMap;

public abstract class AudioFormat {
    public enum CompressionType {
        UNCOMPRESSED("Uncompressed"),
        LOSSY("Lossy"),
        LOSSLESS("Lossless");

        private final String label;

        CompressionType(String s) {
            label = s;
        }

        public String toString() {
            return this.label;
        }
    }
    protected int bitrate = 0;
    protected int bitsPerSample = 0;
    protected long sampleRate = 0;
    protected int channels = 0;
    protected String codecName = "";
    protected String lyrics = "";
    protected CompressionType compression = CompressionType.UNCOMPRESSED;
    private static HashMap<String, AudioFormat> formatsByMimeType;
    /**
     * A later registration for the same MIME type replaces the earlier one in the map.
     */
    private static void register(AudioFormat fmt) {
        for (String mime : fmt.getMimeTypes()) {
            formatsByMimeType.put(mime, fmt);
        }
    }
    public String getLyrics() {
        // FlacFormat and MpegFormat reset the field to null before reading tags, and a null here
        // comes back as an empty string.
        return lyrics == null ? "" : lyrics;
    }
    /**
     * The same instance is returned for a given MIME type on every call, so values set by detect
     * stay on it for later callers. An unknown type, including null, which HashMap accepts as a
     * key, gets a new GenericFormat registered under it.
     */
    public static AudioFormat forMimeType(String mime) {
        if (formatsByMimeType == null) {
            formatsByMimeType = new HashMap<String, AudioFormat>();
            register(new AacFormat());
            register(new Mp4Format());
            // APE detection is not supported
            register(new ApeFormat());
            register(new FlacFormat());
            register(new GenericFormat());
            register(new MpegFormat());
            register(new OggFormat());
        }

        if (!formatsByMimeType.containsKey(mime)) {
            register(new GenericFormat(mime));
        }
        return formatsByMimeType.get(mime);
    }

    protected abstract String[] getMimeTypes();

    public abstract boolean detect(String uriString) throws FileNotFoundException;

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        if (!codecName.isEmpty()) {
            builder.append(String.format("%s\n", codecName));
        }
        // 44100 leaves a remainder of 100 and prints 44.1 kHz; 48000 leaves none and prints 48
        // kHz, followed by the bit-depth line.
        if ((sampleRate % 1000) > 0) {
            builder.append(String.format("%.1f kHz\n", sampleRate *0.001f));
        }
        else {
            builder.append(String.format("%.0f kHz\n", sampleRate *0.001f));
        }
        builder.append(String.format("%d bits", bitsPerSample));
        return builder.toString();
    }


}
