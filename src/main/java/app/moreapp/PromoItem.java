package app.moreapp;

/** A review prompt of the remote config: title and link. */
public class PromoItem {
    private String title;
    private String url;

    public void setTitle(String title) { this.title = title; }

    public void setUrl(String url) { this.url = url; }
}
