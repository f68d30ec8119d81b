/*
 * Holds the mod id and the one shared logger; the class cannot be instantiated.
 */
package dev.neo;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class Neo {
    public static final String MOD_ID = "neo";
    public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);

    private Neo() {
    }
}
