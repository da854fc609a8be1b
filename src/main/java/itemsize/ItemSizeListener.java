package itemsize;

/** Told the size a grid cell was given from its item's aspect ratio. */
public interface ItemSizeListener {
    void onSizeResolved(String id, int width, int height, int orientation);
}
