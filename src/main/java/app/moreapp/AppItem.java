package app.moreapp;

/** One app entry of the remote config: icon URL, title and store link. */
public class AppItem {
    private String icon;
    private String title;
    private String uri;

    public void setIcon(String icon) { this.icon = icon; }

    public void setTitle(String title) { this.title = title; }

    public void setUri(String uri) { this.uri = uri; }

    public String iconUrl() { return icon; }

    public String title() { return title; }

    public String link() { return uri; }
}
