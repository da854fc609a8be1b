/*
 * Fills in and shows the error view found under a root view, either without its button or with a
 * button that hides the view and calls back. Both public methods go through show, which sets the
 * message from the config and makes the view visible before the button is dealt with.
 */
package errorview;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.example.samplestickerapp.ErrorViewConfig;
import com.wastickerapps.stickerstore.R;

/** Shows the error view (layout view_error) found under a root view. */
public final class ErrorViewHelper {

    private ErrorViewHelper() {
    }

    public static void showError(View rootView, ErrorViewConfig config) {
        show(rootView, config).findViewById(R.id.error_view_button).setVisibility(View.GONE);
    }

    /** The button hides the error view, then tells the listener. */
    public static void showErrorWithButton(View rootView, final ErrorViewConfig config,
                                           final OnErrorViewButtonClickListener listener) {
        final View errorView = show(rootView, config);
        Button button = errorView.findViewById(R.id.error_view_button);
        button.setText(config.getButtonText());
        button.setVisibility(View.VISIBLE);
        button.setOnClickListener(v -> {
            // Hiding comes before the callback, so a listener that shows the error again is not
            // undone by this line.
            errorView.setVisibility(View.GONE);
            listener.onErrorAndLoadingMessageViewPrimaryButtonClick(config);
        });
    }

    private static View show(View rootView, ErrorViewConfig config) {
        View errorView = rootView.findViewById(R.id.error_view);
        ((TextView) errorView.findViewById(R.id.error_view_message)).setText(config.getMessage());
        errorView.setVisibility(View.VISIBLE);
        return errorView;
    }
}
