package dev.neo.network;

import java.util.concurrent.Callable;

/**
 * Lets Neo encode a packet for the secondary lane without the codec mixin reporting it as an
 * outbound packet of the primary connection. The flag is per thread.
 */
public final class NeoCodecCaptureGuard {
	private static final ThreadLocal<Boolean> SUPPRESSED = ThreadLocal.withInitial(() -> false);

	private NeoCodecCaptureGuard() {
	}

	public static boolean isSuppressed() {
		return SUPPRESSED.get();
	}

	/**
	 * The flag is on only while the callable runs and is restored afterwards, also when it throws.
	 */
	public static <T> T callSuppressed(Callable<T> callable) throws Exception {
		boolean previous = SUPPRESSED.get();
		SUPPRESSED.set(true);
		try {
			return callable.call();
		} finally {
			SUPPRESSED.set(previous);
		}
	}
}
