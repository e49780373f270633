/*
 * Holds one app's id, name, scan date and icon URI. The scan date is fixed at construction, while
 * the name and icon can change later. Sorting a list of these puts the most recently scanned apps
 * first.
 */
package com.jalvora.id_270760132013458521;

import java.util.GregorianCalendar;

/**
 * Simple wrapper class that contains basic data about an app.
 */
public class JalvoRaApp implements Comparable<JalvoRaApp> {
    private String id;
    private String appName;
    private final GregorianCalendar scanDate;
    private String imageAppIconURI;

    public JalvoRaApp(String id, String appName, GregorianCalendar scanDate, String imageAppIconURI){
        this.id = id;
        this.appName = appName;
        this.scanDate = scanDate;
        this.imageAppIconURI = imageAppIconURI;
    }

    public String getId() {
        return id;
    }

    public String getAppName() {
        return appName;
    }

    public GregorianCalendar getScanDate() {
        return scanDate;
    }

    /**
     * Compares the other app's date with this one's, which reverses the natural order. For
     * example, an app scanned in March sorts before one scanned in January.
     */
    @Override
    public int compareTo(JalvoRaApp another)
    {
        return another.getScanDate().compareTo(getScanDate());
    }

    public String getImageAppIconURI() {
        return imageAppIconURI;
    }

    public void setImageAppIconURI(String imageAppIconURI) {
        this.imageAppIconURI = imageAppIconURI;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }
}
