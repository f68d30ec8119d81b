/*
 * Checks the routing and parsing rules behind the dual connection by calling them directly, with
 * no sockets or shared state. It covers PacketRoutePolicy.route in each mode, Mode.fromConfig,
 * ReorderingBuffer sequencing, ServerEndpoint.parse, and how a NeoRemoteCapability is read from
 * status JSON and from a capabilities payload.
 */
package dev.neo.network;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.neo.config.NeoNetworkConfig.Mode;

import java.util.List;

import org.junit.jupiter.api.Test;

class RoutingRulesTest {
	/**
	 * Multiplex-ready peer state, passed wherever a test expects a packet to reach the secondary.
	 */
	private static final NeoCapabilityState READY = NeoCapabilityState.NEO_MULTIPLEX_READY;

	@Test
	void splitSendsBulkIdsToTheSecondaryByTheirLowByte() {
		// Split mode looks at the low byte only. Id 31 stays on the primary and 32 goes to the
		// secondary. 0x11F has low byte 0x1F = 31, so it stays on the primary although the full id
		// is far above 32.
		assertEquals(ConnectionRole.PRIMARY, PacketRoutePolicy.route(31, Mode.SPLIT, true, -1, -1, true, READY, true));
		assertEquals(ConnectionRole.SECONDARY, PacketRoutePolicy.route(32, Mode.SPLIT, true, -1, -1, true, READY, true));
		assertEquals(ConnectionRole.PRIMARY, PacketRoutePolicy.route(0x11F, Mode.SPLIT, true, -1, -1, true, READY, true));
	}

	@Test
	void loadbalanceNeedsALeadOfMoreThanFiveMillisecondsThenAlternatesByParity() {
		// Latencies 46 and 40 are 6 ms apart, more than 5, so even id 2 goes to the secondary.
		assertEquals(ConnectionRole.SECONDARY, PacketRoutePolicy.route(2, Mode.LOADBALANCE, true, 46, 40, true, READY, true));
		// A gap of exactly 5 ms is not enough. Even id 2 stays on the primary while odd id 3 goes
		// to the secondary.
		assertEquals(ConnectionRole.PRIMARY, PacketRoutePolicy.route(2, Mode.LOADBALANCE, true, 46, 41, true, READY, true));
		assertEquals(ConnectionRole.SECONDARY, PacketRoutePolicy.route(3, Mode.LOADBALANCE, true, 46, 41, true, READY, true));
		// With the third argument false, id 2 stays on the primary even with a 45 ms gap.
		assertEquals(ConnectionRole.PRIMARY, PacketRoutePolicy.route(2, Mode.LOADBALANCE, false, 46, 1, true, READY, true));
	}

	@Test
	void failoverModeAPeerThatIsNotReadyAndAnUnhealthySecondaryStayOnThePrimary() {
		// Failover mode keeps id 40 on the primary despite a 45 ms gap.
		assertEquals(ConnectionRole.PRIMARY, PacketRoutePolicy.route(40, Mode.FAILOVER, true, 46, 1, true, READY, true));
		// A peer in vanilla fallback keeps id 40 on the primary, although split would send it to
		// the secondary.
		assertEquals(ConnectionRole.PRIMARY, PacketRoutePolicy.route(40, Mode.SPLIT, true, -1, -1, true, NeoCapabilityState.VANILLA_FALLBACK, true));
		// With the last argument false, split no longer sends id 40 to the secondary.
		assertEquals(ConnectionRole.PRIMARY, PacketRoutePolicy.route(40, Mode.SPLIT, true, -1, -1, true, READY, false));
		// With the sixth argument false, odd id 41 stays on the primary in load-balance mode.
		assertEquals(ConnectionRole.PRIMARY, PacketRoutePolicy.route(41, Mode.LOADBALANCE, true, -1, -1, false, READY, true));
	}

	@Test
	void modeNamesIgnoreCaseAndUnknownOnesMeanSplit() {
		// Names match in any case. An unknown name such as "fast", and null, both fall back to
		// SPLIT.
		assertEquals(Mode.FAILOVER, Mode.fromConfig("FAILOVER"));
		assertEquals(Mode.LOADBALANCE, Mode.fromConfig("loadbalance"));
		assertEquals(Mode.SPLIT, Mode.fromConfig("fast"));
		assertEquals(Mode.SPLIT, Mode.fromConfig(null));
	}

	@Test
	void reorderingBufferReleasesInOrderDropsDuplicatesAndRefusesWhenFull() {
		// The buffer expects sequence 5 first and holds at most 2 entries that arrive ahead of it.
		ReorderingBuffer<String> buffer = new ReorderingBuffer<>(5L, 2);
		// 6 is ahead of the expected 5, so it is held.
		assertEquals(List.of(), buffer.accept(6L, "six"));
		// A second 6 while one is held is dropped; the later release shows "six", not "again".
		assertEquals(List.of(), buffer.accept(6L, "again"));
		// 5 fills the gap, so it and the held 6 are released in order, and 7 becomes the expected
		// sequence.
		assertEquals(List.of("five", "six"), buffer.accept(5L, "five"));
		// 6 is now below the expected 7, so it counts as late and is dropped.
		assertEquals(List.of(), buffer.accept(6L, "late"));
		assertEquals(List.of(), buffer.accept(8L, "eight"));
		assertEquals(List.of(), buffer.accept(9L, "nine"));
		// 8 and 9 fill both holding slots, so a third out-of-order entry throws instead of being
		// dropped.
		assertThrows(IllegalStateException.class, () -> buffer.accept(10L, "ten"));
		// The refused 10 leaves the expected sequence at 7.
		assertEquals(7L, buffer.nextSequence());
		// 7 releases itself and the held 8 and 9; the refused 10 was never kept.
		assertEquals(List.of("seven", "eight", "nine"), buffer.accept(7L, "seven"));
	}

	@Test
	void endpointsParseHostsPortsAndIpv6Literals() {
		// Surrounding spaces are trimmed, and host:port splits at the colon.
		assertEquals(new ServerEndpoint("example.org", 25566), ServerEndpoint.parse(" example.org:25566 "));
		// Brackets mark an IPv6 literal, so its inner colons are not read as the port separator.
		assertEquals(new ServerEndpoint("::1", 25567), ServerEndpoint.parse("[::1]:25567"));
		// A bare IPv6 literal has no port and gets 25565.
		assertEquals(new ServerEndpoint("::1", 25565), ServerEndpoint.parse("::1"));
		// Port 70000 is above 65535 and falls back to 25565 instead of failing.
		assertEquals(new ServerEndpoint("host", 25565), ServerEndpoint.parse("host:70000"));
		// Blank input gives null.
		assertNull(ServerEndpoint.parse(" "));
	}

	@Test
	void statusJsonAndCapabilitiesPayloadMustAdvertiseEverything() {
		ServerEndpoint fallback = new ServerEndpoint("game", 25565);
		// dualTcp, multipath, a session and a secondary_endpoint together make the peer ready;
		// mode "SPLIT" comes back as "split".
		NeoRemoteCapability ready = NeoRemoteCapability.fromStatusJson(
				"{\"neo\":{\"dualTcp\":true,\"multipath\":true,\"mode\":\"SPLIT\",\"session\":\"s1\",\"secondary_endpoint\":\"lane:25570\"}}", fallback);
		assertEquals(new NeoRemoteCapability(READY, "split", "s1", new ServerEndpoint("lane", 25570)), ready);
		// With the dual_tcp and multiplex keys but no secondary_endpoint, the given fallback
		// endpoint is used.
		assertEquals(fallback, NeoRemoteCapability.fromStatusJson("{\"neo\":{\"dual_tcp\":true,\"multiplex\":true,\"session\":\"s1\"}}", fallback).secondaryEndpoint());
		// Without a multiplex flag the peer stays vanilla, as it does with no neo object or with
		// input that is not JSON.
		assertEquals(NeoCapabilityState.VANILLA_FALLBACK, NeoRemoteCapability.fromStatusJson("{\"neo\":{\"dual_tcp\":true,\"session\":\"s1\"}}", fallback).state());
		assertEquals(NeoCapabilityState.VANILLA_FALLBACK, NeoRemoteCapability.fromStatusJson("{\"version\":{}}", fallback).state());
		assertEquals(NeoCapabilityState.VANILLA_FALLBACK, NeoRemoteCapability.fromStatusJson("not json", fallback).state());

		// An empty endpoint string leaves no secondary endpoint, yet the peer is still multiplex
		// ready.
		NeoRemoteCapability payload = NeoPlayNetworking.capability(new NeoCapabilitiesPayload(1, true, true, "split", "s2", ""));
		assertTrue(payload.multiplexReady());
		assertNull(payload.secondaryEndpoint());
		// "*:25570" keeps "*" as its host.
		assertEquals(new ServerEndpoint("*", 25570), NeoPlayNetworking.capability(new NeoCapabilitiesPayload(1, true, true, "split", "s2", "*:25570")).secondaryEndpoint());
		// A blank session makes the payload vanilla, and so does a false second flag on the next
		// line.
		assertEquals(NeoCapabilityState.VANILLA_FALLBACK, NeoPlayNetworking.capability(new NeoCapabilitiesPayload(1, true, true, "split", " ", "")).state());
		assertEquals(NeoCapabilityState.VANILLA_FALLBACK, NeoPlayNetworking.capability(new NeoCapabilitiesPayload(1, true, false, "split", "s2", "")).state());
	}
}
