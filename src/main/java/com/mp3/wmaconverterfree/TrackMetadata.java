/*
 * Holds one track's tag values, fixed once built and Serializable so MainActivity can pass them
 * through intents and saved instance state between the tags editor and the conversion service;
 * nothing is checked, so each value is kept exactly as given, year and track number as text, and
 * writeTags says whether tags are written at all.
 */
package com.mp3.wmaconverterfree;

import java.io.Serializable;

public class TrackMetadata implements Serializable {

    private final String title;
    private final String artist;
    private final String album;
    private final String composer;
    private final String genre;
    private final String year;
    private final String trackNumber;
    /**
     * Null when no cover is chosen, as TagsEditorTest expects after the cover is removed.
     */
    private final String coverArtPath;
    private final boolean writeTags;

    public TrackMetadata(String title, String artist, String album, String composer, String genre,
                         String year, String trackNumber, String coverArtPath, boolean writeTags) {
        this.title = title;
        this.artist = artist;
        this.album = album;
        this.composer = composer;
        this.genre = genre;
        this.year = year;
        this.trackNumber = trackNumber;
        this.coverArtPath = coverArtPath;
        this.writeTags = writeTags;
    }

    public String getTitle() {
        return title;
    }

    public String getArtist() {
        return artist;
    }

    public String getAlbum() {
        return album;
    }

    public String getComposer() {
        return composer;
    }

    public String getGenre() {
        return genre;
    }

    public String getYear() {
        return year;
    }

    public String getTrackNumber() {
        return trackNumber;
    }

    public String getCoverArtPath() {
        return coverArtPath;
    }

    public boolean shouldWriteTags() {
        return writeTags;
    }
}
