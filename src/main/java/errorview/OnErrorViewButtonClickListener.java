/*
 * Receives the config of the error view whose button was tapped.
 */
package errorview;

import com.example.samplestickerapp.ErrorViewConfig;

public interface OnErrorViewButtonClickListener {
    void onErrorAndLoadingMessageViewPrimaryButtonClick(ErrorViewConfig errorViewConfig);
}
