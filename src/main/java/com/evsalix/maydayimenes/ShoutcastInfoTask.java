/*
 * Fetches a live stream's statistics in the background through TrackInfoTask, so the listener
 * hears of start, end and cancel on the main thread. doInBackground builds the statistics URL from
 * the stream URL, downloads the whole page and passes its text to parseStatistics, which also
 * works on its own. Any IOException gives a null result.
 */
package com.evsalix.maydayimenes;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Asks a live stream's SHOUTcast server for its statistics page /7.html, whose body is the line
 * "current,status,peak,max,unique,bitrate,title". The result is null when the server does not
 * answer with that line.
 */
class ShoutcastInfoTask extends TrackInfoTask<String, PlaylistResult> {

	/**
	 * Applies separately to connecting and to each read, so a slow but steady server can take
	 * longer than this in total.
	 */
	private static final int TIMEOUT_MILLIS = 10000;

	ShoutcastInfoTask(AsyncListener<PlaylistResult> listener) {
		super(listener);
	}

	@Override
	protected PlaylistResult doInBackground(String... params) {
		HttpURLConnection connection = null;
		try {
			URL stream = new URL(params[0]);
			// Keeps the stream's protocol, host and port and replaces the path: a stream on port
			// 8000 at path /; is asked for /7.html on port 8000. A URL with no port gives -1,
			// which means the protocol's default port.
			URL stats = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
			connection = (HttpURLConnection) stats.openConnection();
			connection.setConnectTimeout(TIMEOUT_MILLIS);
			connection.setReadTimeout(TIMEOUT_MILLIS);
			// SHOUTcast servers send the stream itself, not the page, to clients that are not
			// browsers.
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream page = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int count;
			// A cancel stops reading early, and the partial page still goes to parseStatistics.
			while ((count = in.read(buffer)) != -1 && !isCancelled()) {
				page.write(buffer, 0, count);
			}
			in.close();
			return parseStatistics(page.toString("UTF-8"));
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	/**
	 * Reads the statistics line out of the page, for example
	 * "<html><body>3,1,9,32,5,128,Song</body></html>". The title may itself hold commas. Null when
	 * the page holds no such line.
	 */
	static PlaylistResult parseStatistics(String page) {
		// Tags are removed and the rest is split into at most seven fields, so the body
		// 3,1,9,32,5,128,Rock, Live gives the title "Rock, Live". A body with fewer than seven
		// fields, such as error text without commas, gives null.
		String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
		if (fields.length < 7) {
			return null;
		}
		// Each numeric field is trimmed first, so spaces around the commas are allowed; a
		// non-number in any of the first six fields gives null.
		try {
			return new PlaylistResult(
					Integer.parseInt(fields[0].trim()),
					Integer.parseInt(fields[1].trim()),
					Integer.parseInt(fields[2].trim()),
					Integer.parseInt(fields[3].trim()),
					Integer.parseInt(fields[4].trim()),
					Integer.parseInt(fields[5].trim()),
					fields[6].trim());
		} catch (NumberFormatException e) {
			return null;
		}
	}

}
