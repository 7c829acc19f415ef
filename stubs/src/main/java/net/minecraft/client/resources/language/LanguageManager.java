// Stand-in for the game's LanguageManager: the language chosen in the options, e.g. "en_us".
package net.minecraft.client.resources.language;

public class LanguageManager {
    private volatile String selected = "en_us";

    public String getSelected() {
        return selected;
    }

    public void setSelected(String selected) {
        this.selected = selected;
    }
}
