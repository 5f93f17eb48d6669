/*
 * Runs YoutubeStreamExtractor against a local HTTP server that serves canned watch pages chosen by
 * query string, then checks the streams, captions, metadata or error it reports. Each test fills
 * pages first, then calls extract, which starts extraction and drives the Robolectric main looper
 * until the Recorder sees a callback. The wait gives up after ten seconds.
 */
package com.lanmeno.windowtube.ytextractor;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.lanmeno.windowtube.ytextractor.model.YTMedia;
import com.lanmeno.windowtube.ytextractor.model.YTSubtitles;
import com.lanmeno.windowtube.ytextractor.model.YoutubeMeta;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class YoutubeStreamExtractorTest {

    /**
     * Maps a query such as "v=ok" to a page body; an unknown query gets an empty body with status
     * 200.
     */
    private final Map<String, String> pages = new HashMap<>();
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, which extract reads back through
        // getAddress().getPort().
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/watch", ex -> {
            byte[] body = pages.getOrDefault(ex.getRequestURI().getQuery(), "").getBytes(StandardCharsets.UTF_8);
            // An empty page passes length 0, which HttpServer takes as chunked encoding, so the
            // response still ends when the stream closes.
            ex.sendResponseHeaders(200, body.length);
            try (OutputStream out = ex.getResponseBody()) { out.write(body); }
        });
        server.start();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    @Test
    public void extractsStreamsCaptionsAndMeta() throws Exception {
        // The first script assigns null, so the later var assignment must be the one parsed. The
        // title holds a brace and an escaped quote, so the object must end at its matching brace.
        // The final replace turns \\' into \" inside the JSON, so the title decodes to A } "q.
        pages.put("v=ok", ("<script>window['ytInitialPlayerResponse'] = null;</script><script>"
                + "var ytInitialPlayerResponse = {'playabilityStatus':{'status':'OK'},'streamingData':{'formats':["
                + "{'itag':18,'url':'http://v/18','qualityLabel':'360p','mimeType':'video/mp4'},"
                + "{'itag':22,'signatureCipher':'s=x&url=y','qualityLabel':'720p'}],"
                + "'adaptiveFormats':[{'itag':137,'url':'http://v/137','qualityLabel':'1080p'}]},"
                + "'captions':{'playerCaptionsTracklistRenderer':{'captionTracks':[{'baseUrl':'http://c/en',"
                + "'languageCode':'en','name':{'runs':[{'text':'English'}]}}]}},"
                + "'videoDetails':{'videoId':'abc','title':'A } \\'q','isLive':true}};var x = {};</script>")
                .replace('\'', '"'));
        Recorder r = extract("v=ok");
        assertNull(r.error);
        // Only itag 18 is expected as muxed; itag 22 carries signatureCipher instead of url and
        // must be left out.
        assertEquals(1, r.muxed.size());
        assertEquals("360p", r.muxed.get(0).getQualityLabel());
        assertEquals("http://v/18", r.muxed.get(0).getUrl());
        assertEquals(1, r.adaptive.size());
        assertEquals(1, r.subs.size());
        assertTrue(r.subs.get(0).toString().contains("English"));
        assertEquals("abc", r.meta.getVideoId());
        assertEquals("A } \"q", r.meta.getTitle());
        assertTrue(r.meta.getisLive());
    }

    @Test
    public void missingJsonOrUnplayableStatusReportsError() throws Exception {
        pages.put("v=none", "<html><body>no player here</body></html>");
        // A status other than OK must give an error that names the status, with no metadata
        // delivered.
        pages.put("v=err", "<script>var ytInitialPlayerResponse = {\"playabilityStatus\":"
                + "{\"status\":\"UNPLAYABLE\",\"reason\":\"Private\"}};</script>");
        assertNotNull(extract("v=none").error);
        Recorder r = extract("v=err");
        assertNull(r.meta);
        assertTrue(r.error.getMessage().contains("UNPLAYABLE"));
    }

    private Recorder extract(String query) throws Exception {
        Recorder r = new Recorder();
        // Extract returns before any result arrives, so the loop below waits for the listener.
        new YoutubeStreamExtractor(r).useDefaultLogin()
                .Extract("http://127.0.0.1:" + server.getAddress().getPort() + "/watch?" + query);
        for (long end = System.currentTimeMillis() + 10000; !r.done && System.currentTimeMillis() < end; ) {
            // Idling the main looper runs callbacks the extractor posted there; the sleep gives
            // its background work time to go on.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue("no callback on main thread", r.done);
        return r;
    }

    private static class Recorder implements YoutubeStreamExtractor.ExtractorListner {
        List<YTMedia> adaptive, muxed;
        List<YTSubtitles> subs;
        YoutubeMeta meta;
        ExtractorException error;
        boolean done;

        @Override
        public void onExtractionDone(List<YTMedia> a, List<YTMedia> m, List<YTSubtitles> s, YoutubeMeta meta) {
            // done records that the call came on the main thread, not merely that it happened, so
            // a callback from a worker thread fails the check in extract.
            adaptive = a; muxed = m; subs = s; this.meta = meta; done = Looper.myLooper() == Looper.getMainLooper();
        }

        @Override
        public void onExtractionGoesWrong(ExtractorException e) {
            error = e; done = Looper.myLooper() == Looper.getMainLooper();
        }
    }
}
