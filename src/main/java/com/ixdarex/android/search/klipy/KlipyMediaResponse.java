/*
 * Gson target for search results: a list of items plus the next string. Each item maps format keys
 * to media entries that hold a URL and a dims list.
 */
package com.ixdarex.android.search.klipy;

import com.google.gson.annotations.SerializedName;

import java.util.List;
import java.util.Map;

public class KlipyMediaResponse {

    @SerializedName("results")
    public List<Item> results;

    @SerializedName("next")
    public String next;

    public static class Item {
        @SerializedName("id")
        public String id;

        @SerializedName("title")
        public String title;

        @SerializedName("media_formats")
        public Map<String, Media> mediaFormats;
    }

    public static class Media {
        @SerializedName("url")
        public String url;

        @SerializedName("dims")
        public List<Integer> dims;
    }
}
