package com.evsalix.maydayimenes;

import android.widget.Toast;

final class Audio546678$19 implements Runnable {

    final Audio546678 activity;

    Audio546678$19(Audio546678 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        // A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
    }
}
