/*
 * Holds one topic entry's title, image, author, push flag, HTML body and timestamps, set once in
 * the constructor and read through getters; sorting these entries puts the most recently updated
 * first.
 */
package com.jalvora.id_270760132013458521.modules.mTopics;

import java.util.Date;

public class MTopicContent implements Comparable<MTopicContent>{

    private String title, image, author;
    private boolean push;
    private Date createdAt, updatedAt;
    private String html;

    public MTopicContent(String title, String image, String author, boolean push, String html, Date createdAt, Date updatedAt) {
        this.title = title;
        this.image = image;
        this.author = author;
        this.push = push;
        this.createdAt = createdAt;
        this.updatedAt = updatedAt;
        this.html = html;
    }

    public String getTitle() {
        return title;
    }

    public String getImage() {
        return image;
    }

    public String getAuthor() {
        return author;
    }

    public String getHtml() {
        return html;
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    public Date getUpdatedAt() {
        return updatedAt;
    }

    @Override
    public int compareTo(final MTopicContent other) {

        // Comparing the other entry's date against this one reverses date order, so if this entry
        // is newer the result is negative and it sorts first; a null updatedAt on either side
        // throws NullPointerException.
        return other.getUpdatedAt().compareTo(updatedAt);

    }
}
