// Stand-in for the game client: the one instance that holds the player, the level, the screens
// and the chat. execute() queues a task, from any thread, that the client thread runs at its next
// tick (runTasks, called by the host's tick loop). What the game would show is printed.
package net.minecraft.client;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.language.LanguageManager;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.world.level.Level;

public class Minecraft {
    private static final Minecraft INSTANCE = new Minecraft();

    public LocalPlayer player;
    public Level level;
    public MultiPlayerGameMode gameMode;
    public final Font font = new Font();
    public final Gui gui = new Gui(this);
    public final Options options = new Options();
    private final LanguageManager languageManager = new LanguageManager();
    private final SoundManager soundManager = new SoundManager();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private IntegratedServer singleplayerServer;
    private ServerData currentServer;

    private Minecraft() {
    }

    public static Minecraft getInstance() {
        return INSTANCE;
    }

    public void execute(Runnable task) {
        tasks.add(task);
    }

    /** Runs the tasks queued before this tick; tasks they queue wait for the next one. */
    public void runTasks() {
        for (int n = tasks.size(); n > 0; n--) {
            Runnable task = tasks.poll();
            if (task != null) task.run();
        }
    }

    public LanguageManager getLanguageManager() {
        return languageManager;
    }

    public SoundManager getSoundManager() {
        return soundManager;
    }

    public IntegratedServer getSingleplayerServer() {
        return singleplayerServer;
    }

    public ServerData getCurrentServer() {
        return currentServer;
    }

    /** The world played: a local one, or a server's (the other is null). */
    public void setServer(IntegratedServer singleplayer, ServerData server) {
        this.singleplayerServer = singleplayer;
        this.currentServer = server;
    }

    /** Prints a line the game shows, marked with where it shows. */
    public static void show(String where, String text) {
        System.out.println("[" + where + "] " + text);
    }
}
