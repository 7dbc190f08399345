package utils;

import android.net.Uri;

import java.util.ArrayList;

public class StringHelper {

    /**
     * The text trimmed, with the query part of each link in it (from "?" to the next white space)
     * removed; "" for null or blank text.
     */
    public static String cleanUrl(String text) {
        if (text == null || text.trim().isEmpty()) {
            return "";
        }
        return text.trim().replaceAll("(https?://[^\\s?]*)\\?\\S*", "$1");
    }

    /** "." and the extension of the URL path's last segment; "" when it has none. */
    public static String getFileExtension(String url) {
        String name = getFileName(url);
        int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot);
    }

    /** The URL path's last segment, query and fragment dropped. */
    public static String getFileName(String url) {
        String name = Uri.parse(url).getLastPathSegment();
        return name == null ? "" : name;
    }

    /** An m3u8 playlist's entries: every trimmed line that is not blank and not a "#" tag. */
    public static ArrayList<String> parsePlaylist(String text) {
        ArrayList<String> entries = new ArrayList<>();
        for (String line : text.split("\n")) {
            line = line.trim();
            if (!line.isEmpty() && !line.startsWith("#")) {
                entries.add(line);
            }
        }
        return entries;
    }
}
