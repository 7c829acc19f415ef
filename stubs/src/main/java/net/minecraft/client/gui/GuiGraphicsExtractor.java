// Stand-in for the game's render-state collector: keeps the texts a screen draws, in order.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

public class GuiGraphicsExtractor {
    private final List<String> texts = new ArrayList<>();

    public void centeredText(Font font, String text, int x, int y, int color) {
        texts.add(text);
    }

    public List<String> texts() {
        return texts;
    }
}
