// Stand-in for Minecraft 1.21's ClientConnection (class_2535): the Netty handler of one game
// connection, on the client and on the server.
package net.minecraft;

import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.handler.codec.protobuf.ProtobufVarint32FrameDecoder;
import io.netty.handler.codec.protobuf.ProtobufVarint32LengthFieldPrepender;

public class class_2535 extends SimpleChannelInboundHandler<class_2596<?>> {
    private volatile Channel field_11651;
    private volatile class_2547 listener;
    private volatile class_2561 disconnectReason;
    private volatile boolean disconnectionHandled;

    /**
     * Stand-in host: the game's pipeline with its handler names; a VarInt length frames every
     * packet.
     */
    public static void addHandlers(ChannelPipeline pipeline, class_9127<?> inbound, class_9127<?> outbound, class_2535 connection) {
        pipeline.addLast("splitter", new ProtobufVarint32FrameDecoder())
                .addLast("decoder", new class_2543(inbound))
                .addLast("prepender", new ProtobufVarint32LengthFieldPrepender())
                .addLast("encoder", new class_2545(outbound))
                .addLast("packet_handler", connection);
    }

    @Override
    public void channelActive(ChannelHandlerContext ctx) throws Exception {
        super.channelActive(ctx);
        this.field_11651 = ctx.channel();
    }

    @Override
    public void channelInactive(ChannelHandlerContext ctx) {
        disconnect(class_2561.method_43471("disconnect.endOfStream"));
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable throwable) {
        System.out.println("Connection error: " + throwable);
        disconnect(class_2561.method_43471("disconnect.genericReason"));
    }

    @Override
    protected void channelRead0(ChannelHandlerContext ctx, class_2596<?> packet) {
        method_10770(ctx, packet);
    }

    @SuppressWarnings("unchecked")
    protected void method_10770(ChannelHandlerContext ctx, class_2596<?> packet) {
        class_2547 current = this.listener;
        // An exception thrown by the listener, class_2987 included, is not caught here and reaches
        // exceptionCaught, which closes the channel; Minecraft's connection swallows class_2987.
        if (this.field_11651.isOpen() && current != null && current.method_52413(packet)) {
            ((class_2596<class_2547>) packet).method_11054(current);
        }
    }

    public void method_52906(class_2596<?> packet, class_7648 callbacks, boolean flush) {
        // A packet sent while the channel is not open is dropped; Minecraft's connection queues it
        // and sends it once the channel is open.
        if (isOpen()) {
            method_36942(packet, callbacks, flush);
        }
    }

    private void method_36942(class_2596<?> packet, class_7648 callbacks, boolean flush) {
        ChannelFuture future = flush ? this.field_11651.writeAndFlush(packet) : this.field_11651.write(packet);
        if (callbacks != null) {
            // The callbacks run only when the write succeeds; a failed write is ignored, while
            // Minecraft's connection also handles failure through them.
            future.addListener(result -> {
                if (result.isSuccess()) {
                    callbacks.method_45083();
                }
            });
        }
    }

    public class_2547 method_10744() {
        return this.listener;
    }

    /**
     * Tells the listener once, after the channel has closed; a channel not yet active has not.
     */
    public void method_10768() {
        if (this.field_11651 == null || isOpen() || this.disconnectionHandled) {
            return;
        }
        this.disconnectionHandled = true;
        class_2561 reason = this.disconnectReason;
        this.listener.onDisconnected(reason == null ? class_2561.method_43471("multiplayer.disconnect.generic") : reason);
    }

    /**
     * Stand-in host: the next protocol phase; called on the channel's event loop so no packet
     * passes the old codecs afterwards. A null state keeps that direction's handler.
     */
    public void transition(class_9127<?> inbound, class_9127<?> outbound, class_2547 nextListener) {
        ChannelPipeline pipeline = this.field_11651.pipeline();
        if (inbound != null) {
            pipeline.replace("decoder", "decoder", new class_2543(inbound));
        }
        if (outbound != null) {
            pipeline.replace("encoder", "encoder", new class_2545(outbound));
        }
        this.listener = nextListener;
    }

    public void setListener(class_2547 listener) {
        this.listener = listener;
    }

    public boolean isOpen() {
        Channel channel = this.field_11651;
        return channel != null && channel.isOpen();
    }

    public boolean isDisconnectionHandled() {
        return this.disconnectionHandled;
    }

    public void disconnect(class_2561 reason) {
        if (this.disconnectReason == null) {
            this.disconnectReason = reason;
        }
        Channel channel = this.field_11651;
        if (channel != null) {
            channel.close();
        }
    }
}
