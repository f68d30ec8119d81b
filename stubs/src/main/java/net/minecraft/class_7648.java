// Stand-in for Minecraft 1.21's PacketCallbacks (class_7648).
package net.minecraft;

public interface class_7648 {
    void method_45083();
}
