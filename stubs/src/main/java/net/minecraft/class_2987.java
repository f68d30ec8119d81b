// Stand-in for Minecraft 1.21's OffThreadException (class_2987).
package net.minecraft;

public class class_2987 extends RuntimeException {
}
