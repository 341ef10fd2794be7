/*
 * Parses the text frames of an ID3v2 tag at the head of a stream into a TrackInfo. read checks the
 * 10-byte header and reads the whole tag body at the size the header gives. It then walks the
 * frames one header at a time, using number for sizes and text to decode the four kinds of frame
 * it keeps. Any other frame is skipped by its size.
 */
package com.mivorio.dev651113.app913268;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * Title, artist, album and year read from an ID3v2 tag. A frame the tag lacks leaves its field
 * empty.
 */
public class TrackInfo {

    /** The text encodings 0 to 3 of ID3v2 text frames. */
    private static final Charset[] ENCODINGS = {StandardCharsets.ISO_8859_1,
            StandardCharsets.UTF_16, StandardCharsets.UTF_16BE, StandardCharsets.UTF_8};

    public String title = "";
    public String artist = "";
    public String album = "";
    public String year = "";

    /**
     * Reads an ID3v2.2, 2.3 or 2.4 tag at the start of the stream; null when the stream does not
     * start with one.
     */
    static TrackInfo read(InputStream in) throws IOException {
        DataInputStream data = new DataInputStream(in);
        byte[] header = new byte[10];
        try {
            // A stream shorter than the 10 header bytes gives null rather than an error, but a
            // body shorter than its stated size still throws EOFException from the readFully
            // below.
            data.readFully(header);
        } catch (EOFException e) {
            return null;
        }

        int version = header[3];
        if ((header[0] != 'I') || (header[1] != 'D') || (header[2] != '3') || (version < 2)
                || (version > 4)) {
            return null;
        }

        // Bytes 6 to 9 hold the tag size at 7 bits each, so the bytes 00 00 02 01 give 2 × 128 + 1
        // = 257 body bytes after the header.
        byte[] tag = new byte[number(header, 6, 4, 7)];
        data.readFully(tag);

        // v2.2 frame headers: 3-byte id and size. v2.3: 4-byte id and size, 2 flag bytes. v2.4 as
        // v2.3, but with a sync-safe size.
        int idLength = (version == 2) ? 3 : 4;
        int headerLength = (version == 2) ? 6 : 10;
        TrackInfo info = new TrackInfo();
        int pos = 0;
        // A zero byte where a frame id would start marks padding and ends the walk, as does having
        // fewer bytes left than a frame header needs.
        while ((pos + headerLength <= tag.length) && (tag[pos] != 0)) {
            String id = new String(tag, pos, idLength, StandardCharsets.ISO_8859_1);
            // The size bytes 00 00 01 00 read as 256 in v2.3 at 8 bits, but as 128 in v2.4 at 7
            // bits; v2.2 reads three bytes at 8 bits.
            int size = number(tag, pos + idLength, idLength, (version == 4) ? 7 : 8);
            pos += headerLength;
            // In v2.3 a first size byte with its high bit set shifts into the sign and gives a
            // negative size. That case, and a size larger than what is left, ends the walk and
            // keeps the frames already read.
            if ((size < 0) || (size > tag.length - pos)) {
                break;
            }

            switch (id) {
                case "TIT2":
                case "TT2":
                    info.title = text(tag, pos, size);
                    break;
                case "TPE1":
                case "TP1":
                    info.artist = text(tag, pos, size);
                    break;
                case "TALB":
                case "TAL":
                    info.album = text(tag, pos, size);
                    break;
                case "TYER":
                case "TYE":
                case "TDRC":
                    info.year = text(tag, pos, size);
                    break;
                default:
                    break;
            }

            pos += size;
        }

        return info;
    }

    /**
     * Big-endian number of count bytes, each giving its low bits (7 for sync-safe, 8 for plain).
     */
    private static int number(byte[] bytes, int offset, int count, int bits) {
        int value = 0;
        for (int i = 0; i < count; i++) {
            value = (value << bits) | (bytes[offset + i] & ((1 << bits) - 1));
        }

        return value;
    }

    /**
     * A text frame's first value: an encoding byte, then the text up to its terminator.
     */
    private static String text(byte[] frame, int offset, int size) {
        if (size < 2) {
            return "";
        }

        // The & 3 maps any encoding byte onto the four table entries. The text is then cut at its
        // first NUL, so a frame holding several values gives only the first, trimmed.
        String text = new String(frame, offset + 1, size - 1, ENCODINGS[frame[offset] & 3]);
        int end = text.indexOf('\0');
        return ((end >= 0) ? text.substring(0, end) : text).trim();
    }
}
