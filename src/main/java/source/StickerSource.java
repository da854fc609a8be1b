package source;

/** Where the image of a new sticker comes from. */
public enum StickerSource {
    ONLINE_GIF,
    STICKER_FROM_PUBLIC_PACK
}
