// Stand-in for Minecraft 1.21's PacketType (class_9145).
package net.minecraft;

public record class_9145<T extends class_2596<?>>(class_2960 comp_2231) {
}
