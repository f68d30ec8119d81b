// Stand-in for Minecraft 1.21's ValueFirstEncoder (class_9143): writes a value into a buffer.
package net.minecraft;

public interface class_9143<O, T> {
    void encode(T value, O buf);
}
