package com.evsalix.maydayimenes;

final class Audio546678$17 implements TrackInfoCallback {

    final Audio546678 activity;
    final AudioItem item;

    Audio546678$17(Audio546678 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.activity.removeDialog(3);
        Audio546678.access$4900(this.activity);
        this.activity.trackInfoTitle = this.item.title;
        // With no track info the artist, album and year are set to empty strings, so they are
        // never null.
        if (trackInfo != null) {
            this.activity.trackInfoArtist = trackInfo.artist;
            this.activity.trackInfoAlbum = trackInfo.album;
            this.activity.trackInfoYear = trackInfo.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        // Always cleared, whatever trackInfo holds.
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        Audio546678.access$4700(this.activity);
        // Set to true before dialog 2 is shown.
        this.activity.showingTrackInfo = true;
        Audio546678.access$5200(this.activity);
        this.activity.showDialog(2);
    }
}
