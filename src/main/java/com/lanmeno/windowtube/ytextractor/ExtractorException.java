package com.lanmeno.windowtube.ytextractor;

/**
 * Reason why YoutubeStreamExtractor could not deliver streams: network failure, no player
 * response in the page, unparsable JSON or a video that is not playable.
 */
public class ExtractorException extends Exception {

    public ExtractorException(String message) {
        super(message);
    }

    public ExtractorException(String message, Throwable cause) {
        super(message, cause);
    }
}
