/*
 * Receives a finished track lookup for one item and dismisses the progress dialog. It then
 * replaces the activity's track-info fields with the item's title and description plus any tags
 * found, and opens TRACK_INFO_DIALOG.
 */
package com.evsalix.maydayimenes;

final class Audio546678_TrackInfoCallback implements TrackInfoCallback {

    final Audio546678 activity;
    final AudioItem item;

    Audio546678_TrackInfoCallback(Audio546678 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.activity.removeDialog(Audio546678.GETTING_TRACK_INFO_DIALOG);
        // The lookup has ended, so the activity no longer holds a running task.
        this.activity.trackInfoTask = null;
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
        // The scroll position resets, so a new track's text opens at the top.
        this.activity.trackInfoScrollY = 0;
        // Set to true before the track info dialog is shown.
        this.activity.showingTrackInfo = true;
        // trackInfoItem is cleared as in Audio546678_ShowItemInfo, so both paths leave the same
        // state before the dialog opens.
        this.activity.trackInfoItem = null;
        this.activity.showDialog(Audio546678.TRACK_INFO_DIALOG);
    }
}
