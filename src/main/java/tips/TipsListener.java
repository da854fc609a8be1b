package tips;

/** Hears about tips; every method is optional. */
public interface TipsListener {

    default void onTipCompleted(String name) {
    }
}
