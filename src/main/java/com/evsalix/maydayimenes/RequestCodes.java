/*
 * Hands out request codes from one process-wide atomic counter; the first call returns 1, and
 * concurrent callers each get their own code.
 */
package com.evsalix.maydayimenes;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents, a new one on every call.
 */
final class RequestCodes {

	private static final AtomicInteger lastCode = new AtomicInteger();

	private RequestCodes() {
	}

	static int next() {
		return lastCode.incrementAndGet();
	}
}
