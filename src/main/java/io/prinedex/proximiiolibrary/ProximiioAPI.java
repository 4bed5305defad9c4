/*
 * The current host is shared, mutable static state for the whole package; cycleUrls steps through
 * BASE_URLS in a circle.
 */
package io.prinedex.proximiiolibrary;

import java.util.Arrays;

/**
 * The API hosts. Requests go to CURRENT_BASE_URL; when a host cannot be reached, the next one of
 * BASE_URLS takes its place.
 */
class ProximiioAPI {
    static String[] BASE_URLS = {"https://api.vendor.example", "https://api2.vendor.example"};
    static String CURRENT_BASE_URL = BASE_URLS[0];

    /**
     * Moves to the next host when the error says the current one was not reached; other errors
     * (a response with an error status) keep it.
     */
    static void cycleUrls(String error) {
        if (error != null && (error.contains("UnknownHostException") || error.contains("ConnectException") || error.contains("SocketTimeoutException"))) {
            // indexOf gives -1 for a host not in the list, so (-1 + 1) % 2 picks the first; from
            // the last, (1 + 1) % 2 wraps to 0.
            int index = Arrays.asList(BASE_URLS).indexOf(CURRENT_BASE_URL);
            CURRENT_BASE_URL = BASE_URLS[(index + 1) % BASE_URLS.length];
        }
    }
}
