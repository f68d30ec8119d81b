// Stand-in for Minecraft 1.21's ServerCommonNetworkHandler (class_8609).
package net.minecraft;

import net.minecraft.server.MinecraftServer;

public abstract class class_8609 {
    protected final MinecraftServer field_45012;
    protected final class_2535 field_45013;

    protected class_8609(MinecraftServer server, class_2535 connection) {
        this.field_45012 = server;
        this.field_45013 = connection;
    }

    /**
     * Unlike Minecraft, sends no disconnect packet before disconnecting.
     */
    public void method_52396(class_2561 reason) {
        this.field_45013.disconnect(reason);
    }
}
