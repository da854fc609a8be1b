package com.example.samplestickerapp;

import com.wastickerapps.stickerstore.R;

/** The error views of the GIF search: a message, and the text of the button if it has one. */
public enum ErrorViewConfig {
    NO_MATCHING_GIF_FOUND(R.string.gif_search_no_match, 0),
    NO_INTERNET(R.string.gif_search_no_internet, R.string.gif_search_try_again);

    private final int message;
    private final int buttonText;

    ErrorViewConfig(int message, int buttonText) {
        this.message = message;
        this.buttonText = buttonText;
    }

    public int getMessage() {
        return message;
    }

    public int getButtonText() {
        return buttonText;
    }
}
