/*
 * Runnable that closes the progress dialog, fills the activity's track-info fields from the item
 * alone and then shows TRACK_INFO_DIALOG.
 */
package com.evsalix.maydayimenes;

/**
 * Shows the item's title and description with artist, album, year and shoutcast left empty, the
 * same fields a null trackInfo gives.
 */
final class Audio546678_ShowItemInfo implements Runnable {

    final Audio546678 activity;
    final AudioItem item;

    Audio546678_ShowItemInfo(Audio546678 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        // The waiting dialog goes before the info dialog opens, and trackInfoTask and
        // trackInfoItem are cleared so that no lookup is left recorded as pending.
        this.activity.removeDialog(Audio546678.GETTING_TRACK_INFO_DIALOG);
        this.activity.trackInfoTask = null;
        this.activity.trackInfoItem = null;
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        // The description text starts scrolled to the top.
        this.activity.trackInfoScrollY = 0;
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(Audio546678.TRACK_INFO_DIALOG);
    }
}
