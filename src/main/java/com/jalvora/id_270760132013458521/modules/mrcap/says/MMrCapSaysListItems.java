/*
 * Holds one entry of the list: title, author, creation time, image URL and HTML body. compareTo
 * sorts by creation time, newest first, which both redraw paths use through Collections.sort.
 */
package com.jalvora.id_270760132013458521.modules.mrcap.says;

import java.util.Date;

public class MMrCapSaysListItems  implements  Comparable<MMrCapSaysListItems> {
    String title;
    String authour;
    /**
     * Used for display in the row and as the only sort key.
     */
    Date createdAt;
    String imageURL;
    String html;

    public MMrCapSaysListItems(String title,
                               String authour,
                               Date createdAt,
                               String imageURL,
                               String html) {
        this.title = title;
        this.authour = authour;
        this.createdAt=createdAt;
        this.imageURL = imageURL;
        this.html = html;

    }

    public String getTitle() {
        return title;
    }

    public String getImageURL() {
        return imageURL;
    }

    public String getHtml(){
        return this.html;
    }

    public String getAuthour(){
        return authour;
    }

    public Date getCreated(){
        return ( createdAt);
    }

    // newest items first
    @Override
    public int compareTo(MMrCapSaysListItems another) {
        // Compares the other item's date with this one, reversing the natural order: if this item
        // is newer, the result is negative and it sorts first. A null date makes the comparison
        // throw.
        return another.getCreated().compareTo(getCreated());
    }
}
