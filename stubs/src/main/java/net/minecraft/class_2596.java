// Stand-in for Minecraft 1.21's Packet (class_2596).
package net.minecraft;

public interface class_2596<T extends class_2547> {
    void method_11054(T listener);

    class_9145<? extends class_2596<T>> method_55846();

    default boolean method_55943() {
        return false;
    }
}
