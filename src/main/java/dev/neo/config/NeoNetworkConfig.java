/*
 * Mutable settings object filled by Gson, in which each snake_case field name is its JSON key. The
 * mode is kept as a raw string, and parsedMode maps it to the enum.
 */
package dev.neo.config;

import java.util.Locale;

public final class NeoNetworkConfig {
    public boolean dual_tcp = true;
    public String mode = Mode.SPLIT.configValue();
    public boolean prefer_lower_ping = true;
    public boolean hud = true;
    public int secondary_probe_interval_ms = 5000;
    public int secondary_timeout_ms = 3000;
    public int status_protocol_version = 767;
    public int reordering_buffer_size = 256;
    public boolean experimental_packet_split = true;
    public boolean diagnostic_hud = false;
    public int secondary_queue_size = 512;
    public int secondary_failure_fallback_threshold = 3;
    /**
     * Zero or less means no separate secondary listener is started, and the advertised endpoint is
     * empty.
     */
    public int server_secondary_port = 0;
    /**
     * When this is blank, the advertised endpoint uses "*" as its host.
     */
    public String server_secondary_host = "";

    public Mode parsedMode() {
        return Mode.fromConfig(mode);
    }

    public enum Mode {
        SPLIT("split"),
        FAILOVER("failover"),
        LOADBALANCE("loadbalance");

        private final String configValue;

        Mode(String configValue) {
            this.configValue = configValue;
        }

        public String configValue() {
            return configValue;
        }

        public String displayName() {
            return switch (this) {
                case SPLIT -> "Split";
                case FAILOVER -> "Failover";
                case LOADBALANCE -> "Loadbalance";
            };
        }

        /**
         * Matching ignores case and falls back to SPLIT: "FailOver" becomes FAILOVER, while null
         * or "fast" give SPLIT.
         */
        public static Mode fromConfig(String value) {
            if (value == null) {
                return SPLIT;
            }
            String normalized = value.toLowerCase(Locale.ROOT);
            for (Mode mode : values()) {
                if (mode.configValue.equals(normalized)) {
                    return mode;
                }
            }
            return SPLIT;
        }
    }
}
