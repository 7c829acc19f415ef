/*
 * Runs one game session through a fixed sequence of player actions: mining, building, a kill, a
 * pickup, a bad injury, sleep, a death and a dimension change. After each action it checks that
 * Observation.summary() reports the event in words. A further minute of ticks lets the "watch"
 * memory file be written, and the test then reads back the counters, the last death, the memories
 * and the mood values. Every step shares one TestGame and its host, so later summaries and counts
 * include everything before them and the steps must keep their order.
 */
package com.obbevio.arazvoice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;

import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;

/** Job 10: Araz watches what the player does, from the game's own events. */
class WatchingTest {

    @Test
    void countsRemembersAndIsMovedByWhatThePlayerDoes() {
        var game = TestGame.launch().joinAndTalk("watch");
        var host = game.host;
        host.give(Items.STONE, 64);
        game.ticks(100); // the first inventory look only takes stock

        // The block is turned into diamond ore first so that the destroy call breaks something to
        // be reported as mined.
        host.mc.level.setBlock(new BlockPos(3, 63, 0), Blocks.DIAMOND_ORE.defaultBlockState());
        host.mc.gameMode.destroyBlock(new BlockPos(3, 63, 0));
        assertSaw("they mined diamond ore");
        // Using i % 8 and 2 + i / 8 spreads the 40 placements over an 8 by 5 patch, x 0 to 7 and z
        // 2 to 6, so each one lands on its own spot.
        for (int i = 0; i < 40; i++) host.useItemOn(new BlockPos(i % 8, 63, 2 + i / 8), Direction.UP);
        assertSaw("they are building something, mostly of stone x40");
        host.attack(host.spawn(EntityType.VILLAGER, 2, 64, 2), 20);
        game.ticks(20);
        assertSaw("they killed a villager");
        host.give(Items.ENDER_PEARL, 2);
        game.ticks(100);
        assertSaw("they got 2 ender pearl");
        host.mc.player.hurt(new DamageSource("fall", null, null), 15);
        game.ticks(20);
        assertSaw("they were badly hurt, almost dead");
        host.mc.player.setSleeping(true);
        game.ticks(20);
        assertSaw("they lay down in a bed and slept");
        host.mc.player.setSleeping(false);
        var skeleton = host.spawn(EntityType.SKELETON, 5, 64, 5);
        // The skeleton is the causing entity and a new arrow the direct one; the death line
        // asserted below names both.
        host.mc.player.hurt(new DamageSource("arrow", skeleton, new Entity(EntityType.ARROW, host.mc.level)), 20);
        game.ticks(20);
        assertSaw("they died: killed by a skeleton (with an arrow), at about 0 64 0, in a dark forest, on the surface");
        host.respawn();
        host.changeDimension(Level.NETHER, "nether_wastes");
        game.ticks(20);
        assertSaw("they went through a portal into the Nether");
        // By now the summary totals every step above, so changing any earlier action or count
        // changes this expected text.
        assertTrue(Observation.summary().contains("broke 1 blocks (mostly diamond ore x1); placed 40 blocks (mostly "
                + "stone x40); killed 1 creatures (villager x1); picked up ender pearl x2."), Observation.summary());

        game.ticks(1200); // the memory file is saved each minute; the death's own save came before his mood
        JsonObject memory = game.awaitMemory("watch", "\"eglence\": 0.1");
        JsonObject counts = memory.getAsJsonObject("sayac");
        // The five counters are joined in the listed key order into one string, so a failure shows
        // all of them, with the whole counter object as the message.
        assertEquals("1 1 40 1 1", Stream.of("kirilan", "elmas", "konan", "oldurulen", "olum")
                .map(key -> String.valueOf(counts.get(key))).collect(Collectors.joining(" ")), counts.toString());
        assertTrue(memory.get("sonOlum").getAsString().startsWith("killed by a skeleton (with an arrow), at about 0 64 0"));
        String memories = memory.get("anilar").toString();
        assertTrue(memories.contains("watched them build something of stone x40"), memories);
        assertTrue(memories.contains("watched them kill a villager"), memories);
        JsonObject mood = memory.getAsJsonObject("duygu");
        assertEquals(0.15, mood.get("eglence").getAsDouble(), 0.005); // their death amused him
        assertEquals(0.10, mood.get("tedirginlik").getAsDouble(), 0.005); // the Nether made him uneasy
        // Expected 0.30 + 0.32 + 0.05 = 0.67, within 0.01.
        assertEquals(0.30 + 4 * 0.08 + 0.05, mood.get("merak").getAsDouble(), 0.01); // notable things, and sleep
    }

    /** The newest thing seen is among the recent events the prompt is given. */
    private static void assertSaw(String event) {
        String summary = Observation.summary();
        // The summary is also the failure message, so a failed run shows what was seen instead.
        assertTrue(summary.contains(event), summary);
    }
}
