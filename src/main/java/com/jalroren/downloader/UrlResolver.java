package com.jalroren.downloader;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/** Gives the download page that lists a tweet's video files; no network. */
public class UrlResolver {
    /** The download page's base; the URL-encoded tweet URL is appended to it. */
    static String pageBase = "https://savedeo.com/download?url=";

    static String resolve(String tweetUrl) {
        try {
            return pageBase + URLEncoder.encode(tweetUrl, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return pageBase + tweetUrl;
        }
    }
}
