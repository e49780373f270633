/*
 * Holds one row's title, subtitle, image URL and target id, and orders rows by the lower-cased
 * first letter of the title.
 */
package com.jalvora.id_270760132013458521.modules.mListview;

public class MlistItems implements Comparable<MlistItems> {
    private String title;
    private String subtitle;
    private String imageURL;
    private String id;

    public MlistItems(String title, String subtitle, String imageURL, String id) {
        this.title = title;
        this.subtitle = subtitle;
        this.imageURL = imageURL;
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public String getImageURL() {
        return imageURL;
    }

    public String getId() {
        return id;
    }

    @Override
    public int compareTo(MlistItems another) {
        String sAnother, sThis;
        int iCompare = 0;
        // Only the first character counts, so "Apple" and "avocado" compare equal and keep their
        // earlier order under Collections.sort, which is stable.
        if (this.getTitle().length() >= 1 && another.getTitle().length() >= 1) {
            sAnother = another.getTitle().toLowerCase().substring(0, 1);
            sThis = this.getTitle().toLowerCase().substring(0, 1);
            iCompare = sThis.compareTo(sAnother);
        } else {
            // An empty title sorts before every other title, as "" does among strings.
            iCompare = this.getTitle().length() - another.getTitle().length();
        }

        return iCompare;
    }
}
