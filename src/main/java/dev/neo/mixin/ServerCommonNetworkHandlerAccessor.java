/*
 * Mixin accessor returning the class_2535 held in class_8609's field_45013, exposed as
 * neo$getConnection.
 */
package dev.neo.mixin;

import net.minecraft.class_2535;
import net.minecraft.class_8609;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(class_8609.class)
public interface ServerCommonNetworkHandlerAccessor {
    @Accessor("field_45013")
    class_2535 neo$getConnection();
}
