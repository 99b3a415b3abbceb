package com.evsalix.maydayimenes;

/**
 * Shows the item's title and description with artist, album, year and shoutcast left empty, the
 * same fields a null trackInfo gives.
 */
final class Audio546678$18 implements Runnable {

    final Audio546678 activity;
    final AudioItem item;

    Audio546678$18(Audio546678 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Audio546678.access$4900(this.activity);
        Audio546678.access$5200(this.activity);
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        Audio546678.access$4700(this.activity);
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
