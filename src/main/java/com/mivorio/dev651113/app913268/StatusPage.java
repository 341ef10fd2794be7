/*
 * Turns the text of a status page into a StreamStatus, or null for anything else; StatusPageTask
 * fetches the page and calls parse.
 */
package com.mivorio.dev651113.app913268;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads a stream's SHOUTcast status page ("7.html"), whose body is
 * CURRENT,STATUS,PEAK,MAX,UNIQUE,BITRATE,NAME. The name may itself hold commas.
 */
final class StatusPage {

    /**
     * Receives the outcome of a status page lookup.
     */
    interface Callback {
        void onResult(StreamStatus result);

        /**
         * Code -1: not a status page, -2: connection or read failure, -3: HTTP status other than
         * 200.
         */
        void onError(String url, int code);
    }

    /**
     * Reluctant and DOTALL, so it takes the first body even when it spans lines.
     */
    private static final Pattern BODY = Pattern.compile("<body[^>]*>(.*?)</body>",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    private StatusPage() {
    }

    /**
     * Null when the page is not a status page.
     */
    static StreamStatus parse(String page) {
        Matcher body = BODY.matcher(page);
        if (!body.find()) {
            return null;
        }

        // The limit of 7 leaves further commas in the name; "5,1,9,100,4,128,Radio, One" gives the
        // name "Radio, One".
        String[] fields = body.group(1).trim().split(",", 7);
        if (fields.length < 7) {
            return null;
        }

        int[] values = new int[6];
        try {
            for (int i = 0; i < values.length; i++) {
                // A number too large for int also throws NumberFormatException and so yields null.
                values[i] = Integer.parseInt(fields[i].trim());
            }
        } catch (NumberFormatException e) {
            return null;
        }

        return new StreamStatus(values[0], values[1], values[2], values[3], values[4], values[5],
                fields[6]);
    }
}
