// Stand-in for Minecraft 1.21's PacketListener (class_2547).
package net.minecraft;

public interface class_2547 {
    boolean method_52413(class_2596<?> packet);

    boolean method_48106();

    /**
     * Stand-in host: told once when its connection's disconnection is handled.
     */
    default void onDisconnected(class_2561 reason) {
    }
}
