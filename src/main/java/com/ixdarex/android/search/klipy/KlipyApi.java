package com.ixdarex.android.search.klipy;

import pe.d_2;

import re.f_2;
import re.t_2;

/**
 * Paths have no leading slash and are read relative to KlipyConstants.BASE_URL.
 */
public interface KlipyApi {

    @f_2("v2/categories")
    d_2<KlipyCategoriesResponse> getCategories(@t_2("contentfilter") String contentFilter);

    /**
     * limit is a primitive int, so it is always sent, even as zero.
     */
    @f_2("v2/search")
    d_2<KlipyMediaResponse> search(@t_2("q") String q,
                                   @t_2("media_filter") String mediaFilter,
                                   @t_2("pos") String pos,
                                   @t_2("limit") int limit,
                                   @t_2("contentfilter") String contentFilter);

    @f_2("v2/registershare")
    d_2<Void> registerShare(@t_2("id") String id,
                            @t_2("q") String query);
}
