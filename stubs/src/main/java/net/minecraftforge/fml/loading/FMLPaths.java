// Stand-in for Forge's FMLPaths: the game's folders; the host sets the config folder at launch.
package net.minecraftforge.fml.loading;

import java.nio.file.Path;

public enum FMLPaths {
    CONFIGDIR;

    private volatile Path path;

    public Path get() {
        // Null until the host sets it; the game supplies its own folder.
        return path;
    }

    public void set(Path path) {
        this.path = path;
    }
}
