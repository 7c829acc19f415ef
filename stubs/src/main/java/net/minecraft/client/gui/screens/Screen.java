// Stand-in for the game's Screen: a titled page of widgets. init() runs each time it is opened;
// describe() is what the host prints of it: its drawn texts, then its widgets numbered.
package net.minecraft.client.gui.screens;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.network.chat.Component;

public class Screen {
    protected final Component title;
    protected Minecraft minecraft;
    protected Font font;
    public int width;
    public int height;
    private final List<AbstractWidget> widgets = new ArrayList<>();

    public Screen(Component title) {
        this.title = title;
    }

    public final void init(Minecraft minecraft, int width, int height) {
        this.minecraft = minecraft;
        this.font = minecraft.font;
        this.width = width;
        this.height = height;
        widgets.clear();
        init();
    }

    protected void init() {
    }

    /**
     * Only this one list is kept, while the game's screen also registers the widget to receive
     * input and to be drawn.
     */
    protected <T extends AbstractWidget> T addRenderableWidget(T widget) {
        widgets.add(widget);
        return widget;
    }

    public List<AbstractWidget> widgets() {
        return widgets;
    }

    public Component getTitle() {
        return title;
    }

    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
    }

    public void onClose() {
        minecraft.gui.setScreen(null);
    }

    public String describe() {
        GuiGraphicsExtractor graphics = new GuiGraphicsExtractor();
        extractRenderState(graphics, 0, 0, 0);
        StringBuilder out = new StringBuilder(title.getString());
        for (String text : graphics.texts()) out.append("\n    ").append(text);
        for (int i = 0; i < widgets.size(); i++) {
            AbstractWidget widget = widgets.get(i);
            out.append("\n    ").append(i + 1).append(". ");
            if (widget instanceof EditBox box) {
                out.append("[").append(box.getValue().isEmpty() && box.getHint() != null
                        ? "(" + box.getHint().getString() + ")" : box.getValue()).append("]");
            } else {
                out.append("<").append(widget.getMessage().getString()).append(">");
            }
        }
        return out.toString();
    }
}
