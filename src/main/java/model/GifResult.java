package model;

/** One GIF of the search grid; the search term is the query that found it. */
public class GifResult {

    private final String id;
    private final String url;
    private final float aspectRatio;
    private String searchTerm;

    public GifResult(String id, String url, float aspectRatio) {
        this.id = id;
        this.url = url;
        this.aspectRatio = aspectRatio;
    }

    public String getId() {
        return id;
    }

    public String getUrl() {
        return url;
    }

    /** Width over height. */
    public float getAspectRatio() {
        return aspectRatio;
    }

    public String getSearchTerm() {
        return searchTerm;
    }

    public void setSearchTerm(String searchTerm) {
        this.searchTerm = searchTerm;
    }
}
