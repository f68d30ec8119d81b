// Stand-in for Minecraft 1.21's VarInts (class_8703): at most five bytes, seven bits each, low
// bits first.
package net.minecraft;

import io.netty.buffer.ByteBuf;
import io.netty.handler.codec.CorruptedFrameException;

public final class class_8703 {
    private class_8703() {
    }

    public static int method_53016(ByteBuf buf) {
        int value = 0;
        for (int index = 0; index < 5; index++) {
            byte current = buf.readByte();
            value |= (current & 0x7F) << (7 * index);
            if ((current & 0x80) == 0) {
                return value;
            }
        }
        // Minecraft throws a plain RuntimeException here, not Netty's CorruptedFrameException.
        throw new CorruptedFrameException("VarInt too big");
    }

    public static ByteBuf method_53017(ByteBuf buf, int value) {
        while ((value & ~0x7F) != 0) {
            buf.writeByte((value & 0x7F) | 0x80);
            value >>>= 7;
        }
        buf.writeByte(value);
        return buf;
    }
}
