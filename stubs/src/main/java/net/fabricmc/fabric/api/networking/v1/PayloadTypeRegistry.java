// Stand-in for Fabric API's PayloadTypeRegistry: the codec of each custom payload id.
package net.fabricmc.fabric.api.networking.v1;

import io.netty.buffer.ByteBuf;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

public interface PayloadTypeRegistry<B extends ByteBuf> {
    /**
     * Only play S2C exists in this stub; Fabric also offers playC2S and configuration registries.
     */
    static PayloadTypeRegistry<class_9129> playS2C() {
        return Registry.PLAY_S2C;
    }

    <T extends class_8710> class_8710.class_9155<? super B, T> register(class_8710.class_9154<T> id, class_9139<? super B, T> codec);

    /**
     * Stand-in host: the registry of server-to-client play payloads.
     */
    final class Registry implements PayloadTypeRegistry<class_9129> {
        public static final Registry PLAY_S2C = new Registry();

        private final Map<class_2960, class_8710.class_9155<? super class_9129, ?>> types = new ConcurrentHashMap<>();

        @Override
        public <T extends class_8710> class_8710.class_9155<? super class_9129, T> register(class_8710.class_9154<T> id, class_9139<? super class_9129, T> codec) {
            class_8710.class_9155<? super class_9129, T> type = new class_8710.class_9155<>(id, codec);
            if (this.types.putIfAbsent(id.comp_2242(), type) != null) {
                throw new IllegalArgumentException("Payload " + id.comp_2242() + " is already registered");
            }
            return type;
        }

        /**
         * codec(id) is this stub's own lookup and is not part of Fabric's interface.
         */
        public class_9139<? super class_9129, ? extends class_8710> codec(class_2960 id) {
            class_8710.class_9155<? super class_9129, ?> type = this.types.get(id);
            if (type == null) {
                throw new IllegalArgumentException("Payload " + id + " is not registered");
            }
            return type.comp_2244();
        }
    }
}
