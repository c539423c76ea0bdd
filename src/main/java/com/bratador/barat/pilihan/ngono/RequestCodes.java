package com.bratador.barat.pilihan.ngono;

import java.util.concurrent.atomic.AtomicInteger;

/** Hands out request codes for pending intents, above those the activity uses (1 to 3, 50). */
final class RequestCodes {
	/**
	 * The first code handed out is 1001; the atomic counter keeps concurrent callers from getting
	 * the same code.
	 */
	private static final AtomicInteger last = new AtomicInteger(1000);

	private RequestCodes() {
	}

	static int next() {
		return last.incrementAndGet();
	}
}
