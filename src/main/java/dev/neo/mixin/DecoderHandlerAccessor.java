/*
 * Mixin accessor exposing class_2543's field_48536, a class_9127 value, as neo$getState.
 */
package dev.neo.mixin;

import net.minecraft.class_2543;
import net.minecraft.class_9127;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(class_2543.class)
public interface DecoderHandlerAccessor {
    @Accessor("field_48536")
    class_9127<?> neo$getState();
}
