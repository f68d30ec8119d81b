/*
 * Turns a server status JSON string into a capability record that says whether the remote supports
 * Neo's dual-TCP multiplexing. fromStatusJson is the only parser; it reads the "neo" object with
 * the small typed getters below. Every rejection path, including any parse exception, returns
 * vanillaFallback. NEO_MULTIPLEX_READY is produced only when both feature flags are set and a
 * session is present.
 */
package dev.neo.network;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.Locale;

/**
 * Capability payload advertised by a Neo-aware remote server.
 */
public record NeoRemoteCapability(
        NeoCapabilityState state,
        String mode,
        String session,
        ServerEndpoint secondaryEndpoint
) {
    public static NeoRemoteCapability unknown() {
        return new NeoRemoteCapability(NeoCapabilityState.UNKNOWN, "", "", null);
    }

    public static NeoRemoteCapability vanillaFallback() {
        return new NeoRemoteCapability(NeoCapabilityState.VANILLA_FALLBACK, "", "", null);
    }

    public boolean multiplexReady() {
        return state == NeoCapabilityState.NEO_MULTIPLEX_READY;
    }

    /**
     * Null or blank input falls back at once. Any RuntimeException thrown during parsing is caught
     * and also yields vanillaFallback. This covers malformed JSON, a root that is not an object,
     * or a non-numeric secondary_port.
     */
    public static NeoRemoteCapability fromStatusJson(String statusJson, ServerEndpoint defaultEndpoint) {
        if (statusJson == null || statusJson.isBlank()) {
            return vanillaFallback();
        }

        try {
            JsonObject root = JsonParser.parseString(statusJson).getAsJsonObject();
            JsonObject neo = getObject(root, "neo");
            if (neo == null) {
                return vanillaFallback();
            }

            // Both flags must be true, and each accepts two key spellings, so
            // {"dualTcp":true,"multipath":true} passes. A missing or non-primitive flag reads as
            // false.
            boolean dualTcp = getBoolean(neo, "dual_tcp") || getBoolean(neo, "dualTcp");
            boolean multiplex = getBoolean(neo, "multiplex") || getBoolean(neo, "multipath");
            if (!dualTcp || !multiplex) {
                return vanillaFallback();
            }

            // A missing mode defaults to "split". Lowercasing with Locale.ROOT turns "SPLIT" into
            // "split" regardless of the default locale.
            String mode = getString(neo, "mode", "split").toLowerCase(Locale.ROOT);
            String session = getString(neo, "session", "");
            // A blank session rejects the payload, so a ready capability always carries a
            // non-blank session.
            if (session.isBlank()) {
                return vanillaFallback();
            }

            ServerEndpoint secondary = endpointFromNeoObject(neo, defaultEndpoint);
            return new NeoRemoteCapability(NeoCapabilityState.NEO_MULTIPLEX_READY, mode, session, secondary);
        } catch (RuntimeException exception) {
            return vanillaFallback();
        }
    }

    /**
     * Resolution order: an explicit secondary_host with a port above zero wins. Otherwise the
     * secondary_endpoint string is parsed, and if ServerEndpoint.parse returns null the caller's
     * defaultEndpoint is used, which may itself be null.
     */
    private static ServerEndpoint endpointFromNeoObject(JsonObject neo, ServerEndpoint defaultEndpoint) {
        String host = getString(neo, "secondary_host", "");
        int port = getInt(neo, "secondary_port", -1);
        if (!host.isBlank() && port > 0) {
            return new ServerEndpoint(host, port);
        }

        ServerEndpoint parsed = ServerEndpoint.parse(getString(neo, "secondary_endpoint", ""));
        return parsed == null ? defaultEndpoint : parsed;
    }

    private static JsonObject getObject(JsonObject object, String name) {
        JsonElement element = object.get(name);
        return element != null && element.isJsonObject() ? element.getAsJsonObject() : null;
    }

    private static boolean getBoolean(JsonObject object, String name) {
        JsonElement element = object.get(name);
        return element != null && element.isJsonPrimitive() && element.getAsBoolean();
    }

    private static String getString(JsonObject object, String name, String defaultValue) {
        JsonElement element = object.get(name);
        return element != null && element.isJsonPrimitive() ? element.getAsString() : defaultValue;
    }

    private static int getInt(JsonObject object, String name, int defaultValue) {
        JsonElement element = object.get(name);
        return element != null && element.isJsonPrimitive() ? element.getAsInt() : defaultValue;
    }
}
