/*
 * Runnable for a failed lookup: it removes the progress dialog and shows a long toast, and it
 * leaves the activity's track-info fields as they were.
 */
package com.evsalix.maydayimenes;

import android.widget.Toast;

final class Audio546678_TrackInfoError implements Runnable {

    final Audio546678 activity;

    Audio546678_TrackInfoError(Audio546678 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(Audio546678.GETTING_TRACK_INFO_DIALOG);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
