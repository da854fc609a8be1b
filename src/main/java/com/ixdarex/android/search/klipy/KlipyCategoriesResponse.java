/*
 * Gson target for the categories call: the JSON tags array becomes a list of name, search-term and
 * image strings.
 */
package com.ixdarex.android.search.klipy;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class KlipyCategoriesResponse {

    @SerializedName("tags")
    public List<Tag> tags;

    public static class Tag {
        @SerializedName("name")
        public String name;

        @SerializedName("searchterm")
        public String searchterm;

        @SerializedName("image")
        public String image;
    }
}
