/*
 * Runs a Klipy search through KlipyClient's API and reports the outcome to a GifSearchView held
 * through a WeakReference. search only enqueues the call and returns; the callback later checks
 * hasRef, then hands the view either the response body or a BaseError built from the HTTP message
 * or the thrown error, always with the isPagination flag search was given.
 */
package presenterimpl;

import com.ixdarex.android.core.response.BaseError;
import com.ixdarex.android.core.util.AbstractWeakReferenceUtils;
import com.ixdarex.android.core.weakref.IWeakRefObject;
import com.ixdarex.android.search.klipy.KlipyClient;
import com.ixdarex.android.search.klipy.KlipyConstants;
import com.ixdarex.android.search.klipy.KlipyMediaResponse;

import java.lang.ref.WeakReference;

import presenter.GifSearchPresenter;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import searchview.GifSearchView;

/** Searches Klipy and answers the view, if it is still alive, with the results or the error. */
public class GifSearchPresenterImpl implements GifSearchPresenter, IWeakRefObject<GifSearchView> {

    private final WeakReference<GifSearchView> mWeakRef;

    public GifSearchPresenterImpl(GifSearchView view) {
        mWeakRef = new WeakReference<>(view);
    }

    @Override
    public void search(String query, int limit, String pos, final boolean isPagination) {
        KlipyClient.getInstance().getApi()
                .search(query, KlipyConstants.MEDIA_FILTER, pos, limit, KlipyConstants.CONTENT_FILTER)
                .enqueue(new Callback<KlipyMediaResponse>() {
                    @Override
                    public void onResponse(Call<KlipyMediaResponse> call, Response<KlipyMediaResponse> response) {
                        // A view collected while the request was in flight gets no callback, and
                        // the result is dropped.
                        if (!hasRef()) {
                            return;
                        }
                        // An HTTP error answers no body: it is a failed call.
                        if (response.isSuccessful() && response.body() != null) {
                            getRef().onSearchResults(response.body(), isPagination);
                        } else {
                            // Reached for a non-2xx status and also for a 2xx whose body is null,
                            // so onSearchResults never receives null.
                            getRef().onSearchError(new BaseError(response.message()), isPagination);
                        }
                    }

                    @Override
                    public void onFailure(Call<KlipyMediaResponse> call, Throwable t) {
                        // Retrofit calls this when no response was received, and it applies the
                        // same alive check as onResponse.
                        if (hasRef()) {
                            getRef().onSearchError(new BaseError(t.getMessage()), isPagination);
                        }
                    }
                });
    }

    @Override
    public WeakReference<GifSearchView> getWeakRef() {
        return mWeakRef;
    }

    @Override
    public boolean hasRef() {
        return AbstractWeakReferenceUtils.isAlive(mWeakRef);
    }

    @Override
    public GifSearchView getRef() {
        return mWeakRef.get();
    }
}
