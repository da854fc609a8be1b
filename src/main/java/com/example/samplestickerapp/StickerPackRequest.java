/*
 * Carries the sticker maker's input between screens as a Parcelable: an animated flag, a
 * StickerSource, whether it came from GIF search, a published flag and a content Uri. Builder
 * fills one fresh instance field by field and build hands it out. CREATOR rebuilds a request from
 * a Parcel by reading the fields in exactly the order writeToParcel wrote them.
 */
package com.example.samplestickerapp;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import source.StickerSource;

/** What the sticker maker is asked to make a sticker from. */
public class StickerPackRequest implements Parcelable {

    private boolean animated;
    private StickerSource source;
    private boolean fromGifSearch;
    private boolean published;
    private Uri uri;

    /**
     * Private, so instances come only from Builder or CREATOR.
     */
    private StickerPackRequest() {
    }

    public void setUri(Uri uri) {
        this.uri = uri;
    }

    public boolean isAnimated() {
        return animated;
    }

    public StickerSource getSource() {
        return source;
    }

    public boolean isFromGifSearch() {
        return fromGifSearch;
    }

    public boolean isPublished() {
        return published;
    }

    public Uri getUri() {
        return uri;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Booleans go in as 1 or 0 and are read back as true only for 1. These five writes must
        // keep the same order as the reads in createFromParcel, or every later field is misread.
        dest.writeInt(animated ? 1 : 0);
        // The enum travels by name. A null source is written as a null string, which
        // createFromParcel turns back into null.
        dest.writeString(source == null ? null : source.name());
        dest.writeInt(fromGifSearch ? 1 : 0);
        dest.writeInt(published ? 1 : 0);
        dest.writeParcelable(uri, flags);
    }

    public static final Creator<StickerPackRequest> CREATOR = new Creator<StickerPackRequest>() {
        @Override
        public StickerPackRequest createFromParcel(Parcel in) {
            StickerPackRequest request = new StickerPackRequest();
            request.animated = in.readInt() == 1;
            String source = in.readString();
            // valueOf throws IllegalArgumentException if the name matches no StickerSource
            // constant.
            request.source = source == null ? null : StickerSource.valueOf(source);
            request.fromGifSearch = in.readInt() == 1;
            request.published = in.readInt() == 1;
            request.uri = in.readParcelable(Uri.class.getClassLoader());
            return request;
        }

        @Override
        public StickerPackRequest[] newArray(int size) {
            return new StickerPackRequest[size];
        }
    };

    public static class Builder {
        private final StickerPackRequest request = new StickerPackRequest();

        public Builder setAnimated(boolean animated) {
            request.animated = animated;
            return this;
        }

        public Builder setSource(StickerSource source) {
            request.source = source;
            return this;
        }

        public Builder setFromGifSearch(boolean fromGifSearch) {
            request.fromGifSearch = fromGifSearch;
            return this;
        }

        public Builder setPublished(boolean published) {
            request.published = published;
            return this;
        }

        public Builder setUri(Uri uri) {
            request.uri = uri;
            return this;
        }

        /**
         * Hands out the builder's own instance, not a copy, so setter calls made on the builder
         * afterwards still change the built request.
         */
        public StickerPackRequest build() {
            return request;
        }
    }
}
