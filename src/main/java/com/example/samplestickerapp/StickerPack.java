/*
 * Holds one pack's fields as StickerPackLoader fills them from contents.json, along with its
 * sticker list. The content provider reads the public fields directly, while premium and published
 * are package-private, so only code in this package sets them.
 */
package com.example.samplestickerapp;

import java.util.List;

/** A pack as described by its contents.json; see StickerPackLoader. */
public class StickerPack {

    public String identifier;
    public String name;
    public String publisher;
    public String trayImageFile;
    public String publisherEmail;
    public String publisherWebsite;
    public String privacyPolicyWebsite;
    public String licenseAgreementWebsite;
    public String imageDataVersion;
    public boolean avoidCache;
    public boolean animatedStickerPack;
    boolean premium;
    boolean published;
    private List<Sticker> stickers;

    public List<Sticker> getStickers() {
        return stickers;
    }

    void setStickers(List<Sticker> stickers) {
        this.stickers = stickers;
    }

    /** Packs the user made have ids starting with "p_". */
    public boolean isPersonal() {
        // Throws NullPointerException if identifier was never set.
        return identifier.startsWith("p_");
    }

    public boolean isPremium() {
        return premium;
    }

    public boolean isPublished() {
        return published;
    }

    public boolean isAnimated() {
        return animatedStickerPack;
    }

    public String getImageDataVersion() {
        return imageDataVersion;
    }

    /**
     * Sums the byte sizes the loader stored on each sticker. A sticker whose file was missing adds
     * 0, because File.length returns 0 in that case.
     */
    public long getTotalSize() {
        long total = 0;
        for (Sticker sticker : stickers) {
            total += sticker.size;
        }
        return total;
    }
}
