// Stand-in for Minecraft 1.21's DrawContext (class_332): it prints what it is given to draw.
package net.minecraft;

public class class_332 {
    public int method_25303(class_327 textRenderer, String text, int x, int y, int color) {
        System.out.println("[HUD] " + text);
        return x + text.length();
    }
}
