/*
 * Declares the Retrofit calls for categories, search and share registration. Every query value
 * passes through unchanged, and the client's interceptor appends the API key to each request.
 */
package com.ixdarex.android.search.klipy;

import retrofit2.Call;

import retrofit2.http.GET;
import retrofit2.http.Query;

public interface KlipyApi {

    @GET("v2/categories")
    Call<KlipyCategoriesResponse> getCategories(@Query("contentfilter") String contentFilter);

    /**
     * mediaFilter and contentFilter take comma or keyword strings such as the MEDIA_FILTER and
     * CONTENT_FILTER constants, and limit is sent as a plain integer.
     */
    @GET("v2/search")
    Call<KlipyMediaResponse> search(@Query("q") String q,
                                   @Query("media_filter") String mediaFilter,
                                   @Query("pos") String pos,
                                   @Query("limit") int limit,
                                   @Query("contentfilter") String contentFilter);

    /**
     * The body type is Void, so the response carries no parsed content.
     */
    @GET("v2/registershare")
    Call<Void> registerShare(@Query("id") String id,
                            @Query("q") String query);
}
