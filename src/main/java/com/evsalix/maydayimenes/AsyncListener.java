/*
 * Receiver of a TrackInfoTask's start, end and cancel events; each event is passed the task
 * itself.
 */
package com.evsalix.maydayimenes;

interface AsyncListener<T> {

	void onStart(TrackInfoTask task);

	void onEnd(T result, TrackInfoTask task);

	void onCancel(T result, TrackInfoTask task);

}
