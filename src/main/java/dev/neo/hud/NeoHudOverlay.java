/*
 * Registers a HUD render callback that, on each frame, draws the manager's status text at 8,8, and
 * draws its diagnostic text at 8,20 when diagnostic_hud is true. The config is read on every
 * frame, so changes to the same object show on the next frame.
 */
package dev.neo.hud;

import dev.neo.config.NeoNetworkConfig;
import dev.neo.network.DualConnectionManager;

import net.fabricmc.fabric.api.client.rendering.v1.HudRenderCallback;
import net.minecraft.class_310;
import net.minecraft.class_332;

public final class NeoHudOverlay {
    private NeoHudOverlay() {
    }

    public static void register(DualConnectionManager manager, NeoNetworkConfig config) {
        HudRenderCallback.EVENT.register((drawContext, tickCounter) -> render(drawContext, manager, config));
    }

    private static void render(class_332 drawContext, DualConnectionManager manager, NeoNetworkConfig config) {
        // Nothing is drawn when hud is false or when field_1842 of field_1690 is true.
        if (!config.hud || class_310.method_1551().field_1690.field_1842) {
            return;
        }

        drawContext.method_25303(class_310.method_1551().field_1772, manager.hudText(), 8, 8, 0xE6FFFFFF);

        if (config.diagnostic_hud) {
            drawContext.method_25303(class_310.method_1551().field_1772, manager.diagnosticHudText(), 8, 20, 0xB8FFFFFF);
        }
    }
}
