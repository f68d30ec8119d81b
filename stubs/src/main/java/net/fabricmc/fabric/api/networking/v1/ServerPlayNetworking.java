// Stand-in for Fabric API's ServerPlayNetworking.
package net.fabricmc.fabric.api.networking.v1;

import net.minecraft.class_3244;
import net.minecraft.class_8710;

public final class ServerPlayNetworking {
    private ServerPlayNetworking() {
    }

    /**
     * True once the client has told the server it has a receiver for this id.
     */
    public static boolean canSend(class_3244 handler, class_8710.class_9154<?> id) {
        return handler.canReceive(id.comp_2242());
    }
}
