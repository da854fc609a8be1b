/*
 * Callbacks for the outcome of a GIF search, results or an error, each carrying whether that
 * search was a pagination request.
 */
package searchview;

import com.ixdarex.android.core.response.BaseError;
import com.ixdarex.android.core.view.IBaseView;
import com.ixdarex.android.search.klipy.KlipyMediaResponse;

public interface GifSearchView extends IBaseView {
    void onSearchResults(KlipyMediaResponse searchResults, boolean isPagination);

    void onSearchError(BaseError error, boolean isPagination);
}
