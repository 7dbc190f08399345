package com.jalroren.downloader;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/** Asks a tweet API for a tweet as JSON and reads its media and text. */
public class ResultParser {
    /** The tweet API's base URL; the tweet URL's path is appended to it. */
    static String apiBase = "https://api.fxtwitter.com";

    /** The API's answer for the tweet, or "" on any failure or a status other than 200. */
    static String fetch(String tweetUrl) {
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(apiBase + new URL(tweetUrl).getPath()).openConnection();
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            if (conn.getResponseCode() != 200) {
                return "";
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream input = conn.getInputStream()) {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = input.read(buffer)) != -1) {
                    body.write(buffer, 0, count);
                }
            }
            return body.toString("UTF-8");
        } catch (Exception e) {
            return "";
        }
    }

    ArrayList<ResultItem> parse(String output) throws JSONException {
        JSONObject tweet = new JSONObject(output).getJSONObject("tweet");
        JSONObject media = tweet.optJSONObject("media");
        ArrayList<ResultItem> results = new ArrayList<>();
        results.add(new ResultItem(urls(media, "photos"), urls(media, "videos"), tweet.optString("text")));
        return results;
    }

    private static ArrayList<String> urls(JSONObject media, String list) throws JSONException {
        ArrayList<String> urls = new ArrayList<>();
        JSONArray items = media == null ? null : media.optJSONArray(list);
        for (int i = 0; items != null && i < items.length(); i++) {
            urls.add(items.getJSONObject(i).getString("url"));
        }
        return urls;
    }
}
