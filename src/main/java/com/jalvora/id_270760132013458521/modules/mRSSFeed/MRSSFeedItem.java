package com.jalvora.id_270760132013458521.modules.mRSSFeed;

/**
 * One item of a feed: title, date, description (HTML) and link, each "" when the feed leaves it
 * out.
 */
public class MRSSFeedItem {
    private String title;
    private String date;
    private String description;
    private String link;

    public MRSSFeedItem(String title, String date, String description, String link) {
        this.title = title;
        this.date = date;
        this.description = description;
        this.link = link;
    }

    public String getTitle() {
        return title;
    }

    public String getDate() {
        return date;
    }

    public String getDescription() {
        return description;
    }

    public String getLink() {
        return link;
    }
}
