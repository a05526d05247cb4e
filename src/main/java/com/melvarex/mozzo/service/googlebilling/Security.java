package com.melvarex.mozzo.service.googlebilling;

import java.security.SecureRandom;
import java.util.HashSet;

public class Security {

	private static final SecureRandom RANDOM = new SecureRandom();

	private static final HashSet<Long> knownNonces = new HashSet<Long>();

	public static long generateNonce() {
		long nonce = RANDOM.nextLong();
		synchronized (knownNonces) {
			knownNonces.add(nonce);
		}
		return nonce;
	}

	/** True once for each nonce this app generated: a purchase state answers one request only. */
	public static boolean removeNonce(long nonce) {
		synchronized (knownNonces) {
			return knownNonces.remove(nonce);
		}
	}
}
