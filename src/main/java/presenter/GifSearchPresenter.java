package presenter;

public interface GifSearchPresenter {
    /** Asks for limit results of query from the cursor pos ("" for the first page). */
    void search(String query, int limit, String pos, boolean isPagination);
}
