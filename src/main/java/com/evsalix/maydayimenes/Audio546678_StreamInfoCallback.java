/*
 * Playlist callback tied to one item: a result is passed to the activity's showTrackInfo together
 * with that item, while an error may leave the failing URL in the activity's lastBadHtml.
 */
package com.evsalix.maydayimenes;

final class Audio546678_StreamInfoCallback implements PlaylistCallback {

    final Audio546678 activity;
    final AudioItem item;

    Audio546678_StreamInfoCallback(Audio546678 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onPlaylistResult(final PlaylistResult playlistResult) {
        // The item captured at construction goes with the result, not whichever item is current
        // when the callback fires.
        this.activity.showTrackInfo(this.item, playlistResult);
    }

    @Override
    public final void onPlaylistError(String playlistUrl, int resultCode) {
        // Only result codes -3 and -1 record the URL in lastBadHtml; any other error code is
        // ignored.
        switch (resultCode) {
            case -3:
            case -1:
                this.activity.lastBadHtml = playlistUrl;
                break;
        }
    }
}
