/*
 * Turns a watch page URL into stream lists in one background pass. Extract starts a thread,
 * extractNow fetches the HTML, findPlayerResponse cuts out the embedded JSON, and readFormats and
 * readCaptions build the YTMedia and YTSubtitles lists. The result, or an ExtractorException, is
 * passed through post to ExtractorListner on the main looper. Calls share only the listener and
 * the handler, so several extractions can run at once.
 */
package com.lanmeno.windowtube.ytextractor;

import android.os.Handler;
import android.os.Looper;

import com.lanmeno.windowtube.ytextractor.model.YTMedia;
import com.lanmeno.windowtube.ytextractor.model.YTSubtitles;
import com.lanmeno.windowtube.ytextractor.model.YoutubeMeta;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Fetches a watch page on a background thread, reads the ytInitialPlayerResponse JSON embedded in
 * it and reports muxed and adaptive streams, caption tracks and video details on the main thread.
 * Formats that carry only a signatureCipher (no plain url) are skipped.
 */
public class YoutubeStreamExtractor {

    private static final String MARKER = "ytInitialPlayerResponse";
    private static final String USER_AGENT = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 "
            + "(KHTML, like Gecko) Chrome/124.0.0.0 Safari/537.36";

    /**
     * This may be null, in which case post drops every result and every error.
     */
    private final ExtractorListner listener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public YoutubeStreamExtractor(ExtractorListner listener) {
        this.listener = listener;
    }

    /** Nothing to log into; kept so callers can chain it. */
    public YoutubeStreamExtractor useDefaultLogin() {
        return this;
    }

    /** Starts the extraction; exactly one listener callback follows on the main thread. */
    public void Extract(final String watchUrl) {
        // Each call starts its own named thread, which keeps network and parsing work off the main
        // thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                extractNow(watchUrl);
            }
        }, "YoutubeStreamExtractor").start();
    }

    private void extractNow(String watchUrl) {
        try {
            String json = findPlayerResponse(fetch(watchUrl));
            // If no marker in the page is followed by an assigned object, extraction stops here
            // with an ExtractorException.
            if (json == null) throw new ExtractorException("No player response found in " + watchUrl);
            JSONObject response = new JSONObject(json);

            JSONObject playability = response.optJSONObject("playabilityStatus");
            // A missing playabilityStatus or status reads as "missing", so the check below rejects
            // it like any other status that is not OK.
            String status = playability == null ? "missing" : playability.optString("status", "missing");
            if (!"OK".equals(status)) {
                String reason = playability == null ? "" : playability.optString("reason");
                // Example: status ERROR with reason "Gone" gives "Video not playable: ERROR
                // (Gone)". An empty reason drops the parentheses.
                throw new ExtractorException("Video not playable: " + status
                        + (reason.isEmpty() ? "" : " (" + reason + ")"));
            }

            // These are final so the main-thread Runnable can capture them. They stay empty when
            // streamingData is absent.
            final List<YTMedia> muxed = new ArrayList<>();
            final List<YTMedia> adaptive = new ArrayList<>();
            JSONObject streaming = response.optJSONObject("streamingData");
            if (streaming != null) {
                readFormats(streaming.optJSONArray("formats"), muxed);
                readFormats(streaming.optJSONArray("adaptiveFormats"), adaptive);
            }
            final List<YTSubtitles> subs = readCaptions(response.optJSONObject("captions"));
            JSONObject details = response.optJSONObject("videoDetails");
            // meta is null when videoDetails is missing, and the listener receives it that way.
            final YoutubeMeta meta = details == null ? null : new YoutubeMeta(details.optString("videoId"),
                    details.optString("title"), details.optBoolean("isLive", false));

            post(new Runnable() {
                @Override
                public void run() {
                    listener.onExtractionDone(adaptive, muxed, subs, meta);
                }
            });
        } catch (ExtractorException e) {
            // An ExtractorException keeps its own message. Any other exception, JSON or I/O
            // included, is wrapped with its cause.
            fail(e);
        } catch (Exception e) {
            fail(new ExtractorException("Extraction failed: " + e, e));
        }
    }

    private void fail(final ExtractorException e) {
        post(new Runnable() {
            @Override
            public void run() {
                listener.onExtractionGoesWrong(e);
            }
        });
    }

    private void post(Runnable r) {
        // The handler queues the Runnable, so the listener runs on the main thread after
        // extractNow has returned.
        if (listener != null) mainHandler.post(r);
    }

    private static String fetch(String watchUrl) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(watchUrl).openConnection();
        try {
            conn.setRequestProperty("User-Agent", USER_AGENT);
            conn.setRequestProperty("Accept-Language", "en-US,en;q=0.9");
            // Connecting waits at most 10 s and reading at most 15 s. A timeout throws and becomes
            // a failure callback.
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(15000);
            StringBuilder sb = new StringBuilder();
            try (Reader in = new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8)) {
                char[] buf = new char[8192];
                for (int n; (n = in.read(buf)) > 0; ) sb.append(buf, 0, n);
            }
            return sb.toString();
        } finally {
            // disconnect runs even when reading throws.
            conn.disconnect();
        }
    }

    /**
     * Returns the JSON object assigned to ytInitialPlayerResponse (also in the form
     * window["ytInitialPlayerResponse"] = {...}), or null. The object's end is found by counting
     * braces outside string literals.
     */
    static String findPlayerResponse(String html) {
        // Each occurrence is tried in turn. One that is not followed by = and then { is skipped,
        // and the search resumes one character later.
        for (int at = html.indexOf(MARKER); at >= 0; at = html.indexOf(MARKER, at + 1)) {
            int i = at + MARKER.length();
            while (i < html.length() && "\"'] \t\r\n".indexOf(html.charAt(i)) >= 0) i++;
            // Example: in window["ytInitialPlayerResponse"] = {...} the loop above skips the
            // closing quote, the bracket and the space, and stops on =.
            if (i >= html.length() || html.charAt(i) != '=') continue;
            i++;
            while (i < html.length() && Character.isWhitespace(html.charAt(i))) i++;
            if (i >= html.length() || html.charAt(i) != '{') continue;
            int end = matchingBrace(html, i);
            // An object whose braces never balance gives -1, and the next occurrence is tried.
            if (end > 0) return html.substring(i, end + 1);
        }
        return null;
    }

    /**
     * Returns the index of the brace that closes the one at start, or -1. Worked example on
     * {"a":"}"} from 0: the quoted brace at index 6 is ignored, and depth reaches 0 at index 8.
     */
    private static int matchingBrace(String s, int start) {
        int depth = 0;
        boolean inString = false;
        for (int i = start; i < s.length(); i++) {
            char c = s.charAt(i);
            if (inString) {
                // A backslash skips the next character, so an escaped quote does not end the
                // string.
                if (c == '\\') i++;
                else if (c == '"') inString = false;
            } else if (c == '"') {
                inString = true;
            } else if (c == '{') {
                depth++;
            } else if (c == '}' && --depth == 0) {
                return i;
            }
        }
        return -1;
    }

    private static void readFormats(JSONArray formats, List<YTMedia> out) {
        if (formats == null) return;
        for (int i = 0; i < formats.length(); i++) {
            JSONObject f = formats.optJSONObject(i);
            // Formats with only a signatureCipher would need the player's decipher code.
            if (f == null || f.optString("url").isEmpty()) continue;
            // optInt and optString give 0 and an empty string for missing keys, so a format
            // without itag or qualityLabel still becomes a YTMedia.
            out.add(new YTMedia(f.optInt("itag"), f.optString("mimeType"), f.optString("qualityLabel"),
                    f.optString("url")));
        }
    }

    private static List<YTSubtitles> readCaptions(JSONObject captions) {
        List<YTSubtitles> subs = new ArrayList<>();
        JSONObject renderer = captions == null ? null : captions.optJSONObject("playerCaptionsTracklistRenderer");
        JSONArray tracks = renderer == null ? null : renderer.optJSONArray("captionTracks");
        if (tracks == null) return subs;
        for (int i = 0; i < tracks.length(); i++) {
            JSONObject t = tracks.optJSONObject(i);
            if (t == null) continue;
            JSONObject name = t.optJSONObject("name");
            String label = "";
            if (name != null) {
                JSONArray runs = name.optJSONArray("runs");
                JSONObject run = runs == null ? null : runs.optJSONObject(0);
                // simpleText comes first. Without it the first run's text is used, and without
                // either the label stays empty.
                label = name.optString("simpleText", run == null ? "" : run.optString("text"));
            }
            // Tracks are kept in JSON order with no filtering, even when baseUrl is empty.
            subs.add(new YTSubtitles(t.optString("languageCode"), label, t.optString("baseUrl")));
        }
        return subs;
    }

    /**
     * onExtractionDone receives adaptive before muxed, the reverse of the order in which they are
     * read.
     */
    public interface ExtractorListner {
        void onExtractionDone(List<YTMedia> adaptive, List<YTMedia> muxed, List<YTSubtitles> subs,
                              YoutubeMeta meta);

        void onExtractionGoesWrong(ExtractorException e);
    }
}
