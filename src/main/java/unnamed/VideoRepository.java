/*
 * Builds request addresses, fetches them over HttpURLConnection on the calling thread, and turns
 * the JSON into VideoObject and SuggestionItem lists. Search and related lists both go through
 * loadPage, which also records the list's parameters and next page token, so loadNextPage
 * continues whichever list this instance loaded last. The suggestion address sits in a static
 * field that every constructor sets, so the static getSuggestions works without an instance once
 * one has been built.
 */
package unnamed;

import android.content.Context;
import android.util.Log;

import com.zenletra.watching.model.VideoObject;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

/**
 * Video lists, details and suggestions from the YouTube Data API v3 and the suggestion service at
 * the addresses AppPreferences holds. Blocking calls, for worker threads. A failed request gives
 * an empty list (and ends paging) or leaves the video unchanged.
 */
public class VideoRepository {
    private static final String TAG = "VideoRepository";
    private static final int PAGE_SIZE = 20;
    /**
     * Applied to connecting and to each read separately, so a slow answer can take longer than
     * this in total.
     */
    private static final int TIMEOUT_MS = 15000;
    // getSuggestions is static, so it uses the address stored by the latest constructor.
    private static volatile String suggestUrl;

    private final Context context;
    // Parameters of the list loaded last (search or related) and its next page token, null at the end.
    private volatile String pageParams;
    private volatile String nextPageToken;

    public VideoRepository(Context context) {
        this.context = context;
        suggestUrl = new AppPreferences(context).getSuggestUrl();
    }

    // sortOption: 0 = relevance, 1 = publication date, 2 = view count.
    public ArrayList<VideoObject> searchVideos(String query, int sortOption) {
        // Any sortOption other than 1 or 2 falls back to relevance.
        String order = sortOption == 1 ? "date" : sortOption == 2 ? "viewCount" : "relevance";
        String params = "&q=" + encode(query) + "&order=" + order;
        if (new AppPreferences(context).isMusicOnly()) {
            // Music category; the API takes it only with type=video, which every search sends.
            params += "&videoCategoryId=10";
        }
        // A null token starts at the first page and replaces any paging state left by an earlier
        // list.
        return loadPage(params, null);
    }

    public ArrayList<VideoObject> loadNextSearchPage() {
        return loadNextPage();
    }

    public ArrayList<VideoObject> getRelatedVideos(String videoId) {
        return loadPage("&relatedToVideoId=" + encode(videoId), null);
    }

    // Next page of the list loaded last, search or related; empty when there is none.
    public ArrayList<VideoObject> loadNextPage() {
        String token = nextPageToken;
        // No stored token means the last list ended or failed, so no request is made.
        if (token == null) return new ArrayList<VideoObject>();
        // Example: after searchVideos("cats", 0) the stored parameters are
        // &q=cats&order=relevance, and this call sends them again with &pageToken= and the stored
        // token.
        return loadPage(pageParams, token);
    }

    public String getNextPageToken() {
        return nextPageToken;
    }

    // Title, author and image for the video's id; the video is returned unchanged on failure.
    public VideoObject fillDetails(Context context, VideoObject video) {
        AppPreferences prefs = new AppPreferences(context);
        try {
            JSONArray items = new JSONObject(fetch(prefs.getVideoApiUrl() + "/videos?part=snippet&id="
                    + encode(video.getVideoId()) + "&key=" + encode(prefs.getApiKey()))).getJSONArray("items");
            // Only the first item is used, since one id is asked for.
            if (items.length() > 0) {
                fill(video, items.getJSONObject(0).getJSONObject("snippet"));
            }
        } catch (Exception e) {
            Log.w(TAG, "Video details failed: " + e);
        }
        return video;
    }

    public static ArrayList<SuggestionItem> getSuggestions(String text) {
        ArrayList<SuggestionItem> suggestions = new ArrayList<SuggestionItem>();
        String address = suggestUrl;
        // Blank or missing text, or no constructor run yet, gives an empty list without a request.
        if (address == null || text == null || text.trim().isEmpty()) return suggestions;
        try {
            // The answer is ["prefix", ["suggestion", ...]].
            JSONArray texts = new JSONArray(fetch(address + "?client=firefox&ds=yt&q=" + encode(text)))
                    .getJSONArray(1);
            for (int i = 0; i < texts.length(); i++) {
                suggestions.add(new SuggestionItem(texts.getString(i)));
            }
        } catch (Exception e) {
            Log.w(TAG, "Suggestions failed: " + e);
            // A fresh list is returned, so suggestions parsed before the failure are not returned.
            return new ArrayList<SuggestionItem>();
        }
        return suggestions;
    }

    private ArrayList<VideoObject> loadPage(String params, String pageToken) {
        ArrayList<VideoObject> videos = new ArrayList<VideoObject>();
        // Stays null unless the answer parses and carries a non-empty nextPageToken.
        String token = null;
        AppPreferences prefs = new AppPreferences(context);
        String address = prefs.getVideoApiUrl() + "/search?part=snippet&type=video&maxResults=" + PAGE_SIZE
                + params + "&key=" + encode(prefs.getApiKey());
        if (pageToken != null) address += "&pageToken=" + encode(pageToken);
        try {
            JSONObject json = new JSONObject(fetch(address));
            JSONArray items = json.getJSONArray("items");
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.getJSONObject(i);
                String id = item.getJSONObject("id").optString("videoId");
                // optString gives an empty string when the id has no videoId, and such entries are
                // skipped.
                if (id.isEmpty()) continue;
                VideoObject video = new VideoObject();
                video.setId(id);
                fill(video, item.getJSONObject("snippet"));
                videos.add(video);
            }
            token = json.optString("nextPageToken");
            if (token.isEmpty()) token = null;
        } catch (Exception e) {
            Log.w(TAG, "Video list failed: " + e);
            // Any failure discards partly parsed videos, so a page comes back whole or empty.
            videos = new ArrayList<VideoObject>();
        }
        // Stored even after a failure; the null token then makes loadNextPage return an empty
        // list.
        pageParams = params;
        nextPageToken = token;
        return videos;
    }

    // Sets title, author and the largest usual thumbnail from a snippet.
    private static void fill(VideoObject video, JSONObject snippet) {
        String imageUrl = null;
        JSONObject thumbnails = snippet.optJSONObject("thumbnails");
        // Sizes are tried largest first and the first present one wins; with no thumbnails the
        // image address stays null.
        for (String size : new String[]{"high", "medium", "default"}) {
            JSONObject thumbnail = thumbnails == null ? null : thumbnails.optJSONObject(size);
            // optString yields an empty string for a thumbnail without a url, which loadImage
            // treats as no address.
            if (imageUrl == null && thumbnail != null) imageUrl = thumbnail.optString("url");
        }
        video.setTitle(snippet.optString("title"));
        video.setAuthor(snippet.optString("channelTitle"));
        video.setImageUrl(imageUrl);
    }

    // Body of a GET answered with 200; any other answer is an IOException.
    private static String fetch(String address) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
        connection.setConnectTimeout(TIMEOUT_MS);
        connection.setReadTimeout(TIMEOUT_MS);
        try {
            int code = connection.getResponseCode();
            // Callers catch this and log it, then return their empty or unchanged result.
            if (code != HttpURLConnection.HTTP_OK) throw new IOException("HTTP " + code);
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int count;
            // The whole body is collected before decoding, so a multibyte character split across
            // buffers is decoded whole.
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            in.close();
            return out.toString("UTF-8");
        } finally {
            // disconnect runs on every path, including non-200 answers and read failures.
            connection.disconnect();
        }
    }

    private static String encode(String value) {
        try {
            // A null value is sent as an empty parameter.
            return URLEncoder.encode(value == null ? "" : value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is always supported, so this is not expected to run.
            throw new IllegalStateException(e);
        }
    }
}
