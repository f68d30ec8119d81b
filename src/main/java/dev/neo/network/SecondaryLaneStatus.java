/*
 * Lifecycle states that a secondary lane reports through its status accessor.
 */
package dev.neo.network;

public enum SecondaryLaneStatus {
	STOPPED,
	CONNECTING,
	CONNECTED,
	RECONNECTING,
	FAILED
}
