/*
 * Issues request codes from one process-wide atomic counter, so calls from any thread get distinct
 * values; the first call returns 1001.
 */
package com.mivorio.dev455392.app604548;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out PendingIntent request codes that differ from each other, so that PendingIntents with
 * equal intents but different extras are not merged. They start above the screens' own fixed
 * request codes (1-3, 50).
 */
public final class RequestCodes {
	private static final AtomicInteger lastCode = new AtomicInteger(1000);

	private RequestCodes() {
	}

	public static int next() {
		return lastCode.incrementAndGet();
	}
}
