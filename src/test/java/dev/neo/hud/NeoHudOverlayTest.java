/*
 * Checks that with hud set to false, a HUD render pass after NeoHudOverlay.register draws no text.
 */
package dev.neo.hud;

import static org.junit.jupiter.api.Assertions.assertEquals;

import dev.neo.config.NeoNetworkConfig;
import dev.neo.network.DualConnectionManager;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.client.rendering.v1.HudRenderCallback;
import net.minecraft.class_327;
import net.minecraft.class_332;

import org.junit.jupiter.api.Test;

class NeoHudOverlayTest {
	@Test
	void nothingIsDrawnWhenTheHudIsOff() {
		NeoNetworkConfig config = new NeoNetworkConfig();
		config.hud = false;
		// Try-with-resources closes the manager when the test ends.
		try (DualConnectionManager manager = new DualConnectionManager(config)) {
			NeoHudOverlay.register(manager, config);
			List<String> drawn = new ArrayList<>();
			// The anonymous subclass records each string passed to method_25303 instead of drawing
			// it.
			HudRenderCallback.EVENT.invoker().onHudRender(new class_332() {
				@Override
				public int method_25303(class_327 textRenderer, String text, int x, int y, int color) {
					drawn.add(text);
					return x;
				}
			}, null);
			assertEquals(List.of(), drawn);
		}
	}
}
