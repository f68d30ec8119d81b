// Stand-in for Fabric API's ClientPlayNetworking: receivers run on the client thread.
package net.fabricmc.fabric.api.client.networking.v1;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_8710;

public final class ClientPlayNetworking {
    private static final Map<class_2960, PlayPayloadHandler<?>> RECEIVERS = new ConcurrentHashMap<>();

    private ClientPlayNetworking() {
    }

    public static <T extends class_8710> boolean registerGlobalReceiver(class_8710.class_9154<T> id, PlayPayloadHandler<T> handler) {
        return RECEIVERS.putIfAbsent(id.comp_2242(), handler) == null;
    }

    /**
     * Stand-in host: the ids the client tells the server it can receive.
     */
    public static Set<class_2960> receiverIds() {
        return RECEIVERS.keySet();
    }

    /**
     * Stand-in host: hands a received payload to its receiver on the client thread.
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    public static void receive(class_310 client, class_8710 payload) {
        PlayPayloadHandler handler = RECEIVERS.get(payload.method_56479().comp_2242());
        if (handler != null) {
            client.execute(() -> handler.receive(payload, new Context() {
            }));
        }
    }

    public interface PlayPayloadHandler<T extends class_8710> {
        void receive(T payload, Context context);
    }

    public interface Context {
    }
}
