/*
 * Mixin accessor exposing class_2545's field_48537, a class_9127 value, as neo$getState.
 */
package dev.neo.mixin;

import net.minecraft.class_2545;
import net.minecraft.class_9127;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(class_2545.class)
public interface EncoderHandlerAccessor {
    @Accessor("field_48537")
    class_9127<?> neo$getState();
}
