// Stand-in for Minecraft 1.21's NetworkState (class_9127): the packet codec of one protocol
// phase in one direction.
package net.minecraft;

import io.netty.buffer.ByteBuf;

public record class_9127<T extends class_2547>(class_9139<ByteBuf, ? extends class_2596<? super T>> comp_2236) {
}
