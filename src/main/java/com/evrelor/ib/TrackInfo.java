/*
 * A plain holder of four string tags, filled field by field.
 */
package com.evrelor.ib;

/**
 * The tags read from an asset or a remote file. A tag the file does not hold stays null.
 */
public class TrackInfo {
    public String title;
    public String artist;
    public String album;
    public String year;
}
