/*
 * Fixed settings for the Klipy calls. BASE_URL uses the klipy.base_url system property when it is
 * set and the built-in address otherwise.
 */
package com.ixdarex.android.search.klipy;

public final class KlipyConstants {

    private KlipyConstants() {
    }

    public static final String BASE_URL = System.getProperty("klipy.base_url", "https://api.klipy.com/");

    public static final String MEDIA_FILTER = "gif,tinygif";

    public static final String CONTENT_FILTER = "high";
}
