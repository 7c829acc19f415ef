// Stand-in for the game's ServerData: the server joined, by name and address.
package net.minecraft.client.multiplayer;

public class ServerData {
    public final String name;
    public final String ip;

    public ServerData(String name, String ip) {
        this.name = name;
        this.ip = ip;
    }
}
