/*
 * Checks Observation's rules against one game that is launched once and shared by every test in
 * the class. deathCause is called directly on built damage sources. Each of the other tests first
 * joins a world of its own through visit, acts in it through the host, ticks the game, and reads
 * Observation.summary or the world's memory file.
 */
package com.obbevio.arazvoice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;
import standin.GameHost;

/** The rules behind watching (job 10): causes of death, buildings, kills and gains. */
class WatchingRulesTest {
    /**
     * With no extra fields, the settings keep unprompted talk, the open microphone and spoken
     * replies off.
     */
    private static final TestGame GAME = TestGame.launch();
    private static final GameHost HOST = GAME.host;

    @Test
    void deathCausesAreToldPlainlyAndNeverMadeUp() {
        var golem = new Entity(EntityType.IRON_GOLEM, null);
        assertEquals("killed by an iron golem", Observation.deathCause(new DamageSource("mob", golem, golem)));
        var araz = new Entity(GameHost.ARAZ, null);
        assertEquals("killed by you (Araz)", Observation.deathCause(new DamageSource("mob", araz, araz)));
        var player = new Player(null, RandomSource.create());
        assertEquals("killed by another player", Observation.deathCause(new DamageSource("player", player, player)));
        assertEquals("fell from a high place", cause("fall"));
        assertEquals("burned to death", cause("onFire"));
        assertEquals("was crushed by a falling block", cause("anvil"));
        // An id without a phrase is shown as "died (id)"; "generic", a null id and a null source
        // give null instead of a cause.
        assertEquals("died (sonicBoom)", cause("sonicBoom"));
        assertNull(cause("generic"));
        assertNull(cause(null));
        assertNull(Observation.deathCause(null));
    }

    @Test
    void fortyPlacementsCloseTogetherAreABuildingReportedOncePerQuarterHour() {
        visit("build");
        HOST.give(Items.COBBLESTONE, 64);
        HOST.give(Items.STONE, 64);
        // Thirty cobblestone, placed 40 blocks apart from x 100 to 1260.
        for (int i = 0; i < 30; i++) HOST.useItemOn(new BlockPos(100 + 40 * i, 63, 0), Direction.UP);
        HOST.mc.player.getInventory().selected = 1;
        // 39 stone in rows of 8, at x 0 to 7 and z 0 to 4: one short of the 40 a building needs.
        for (int i = 0; i < 39; i++) HOST.useItemOn(new BlockPos(i % 8, 63, i / 8), Direction.UP);
        assertFalse(Observation.summary().contains("building"));
        HOST.useItemOn(new BlockPos(16, 63, 0), Direction.UP); // 16 blocks from the farthest is still near
        String summary = Observation.summary();
        // The tally names both materials, cobblestone x30 included.
        assertTrue(summary.contains("they are building something, mostly of stone x40, cobblestone x30"), summary);
        for (int i = 0; i < 20; i++) HOST.useItemOn(new BlockPos(i, 64, 0), Direction.UP);
        // 1200 ticks is a minute at 20 ticks a second; the 20 extra placements before it must not
        // add a second building memory.
        GAME.ticks(1200);
        String memories = GAME.awaitMemory("build", "\"konan\": 90").get("anilar").toString();
        // Splitting on the phrase gives one more part than the number of times it appears.
        assertEquals(1, memories.split("watched them build something of stone x40, cobblestone x30").length - 1, memories);
    }

    @Test
    void aDeathCountsAsTheirKillOnlyWithinTwoSecondsOfTheirLastHit() {
        visit("kills");
        var late = HOST.spawn(EntityType.VILLAGER, 2, 64, 2);
        var finished = HOST.spawn(EntityType.COW, 3, 64, 2);
        HOST.attack(late, 5);
        HOST.attack(finished, 5);
        // Both are hit at tick 0; the cow dies 36 ticks later, inside the 40 ticks of two seconds,
        // and the villager dies at 41, outside them.
        GAME.ticks(36);
        finished.hurt(new DamageSource("fall", null, null), 20); // something else ends it, soon after their hit
        GAME.ticks(5);
        late.hurt(new DamageSource("fall", null, null), 20); // 41 ticks after their hit
        HOST.attack(HOST.spawn(GameHost.ARAZ, 4, 64, 2), 20); // he is never their kill
        GAME.ticks(40);
        String summary = Observation.summary();
        assertTrue(summary.contains("killed 1 creatures (cow x1)"), summary);
        assertFalse(summary.contains("villager"), summary);
    }

    @Test
    void gainsInCreativeInAContainerAfterMinedDiamondsAndAroundDeathAreNotReported() {
        visit("gains");
        GAME.ticks(100); // the first look only takes stock
        // Each step below changes one thing and then runs 100 ticks: emeralds in creative mode,
        // emeralds with a chest screen open, diamonds after mining diamond ore, ender pearls, and
        // then the same emeralds and pearls again after death.
        HOST.mc.player.setCreative(true);
        HOST.give(Items.EMERALD, 5);
        GAME.ticks(100);
        HOST.mc.player.setCreative(false);
        GAME.ticks(100);
        HOST.mc.gui.setScreen(new AbstractContainerScreen<>(Component.literal("Chest")));
        HOST.give(Items.EMERALD, 5);
        GAME.ticks(100);
        HOST.mc.gui.setScreen(null);
        GAME.ticks(100);
        HOST.mc.level.setBlock(new BlockPos(2, 63, 2), Blocks.DIAMOND_ORE.defaultBlockState());
        HOST.mc.gameMode.destroyBlock(new BlockPos(2, 63, 2));
        HOST.give(Items.DIAMOND, 3);
        GAME.ticks(100);
        HOST.give(Items.ENDER_PEARL, 2);
        GAME.ticks(100);
        HOST.mc.player.hurt(new DamageSource("lava", null, null), 20);
        GAME.ticks(20);
        HOST.respawn();
        HOST.give(Items.EMERALD, 5); // their drops, picked up again
        HOST.give(Items.ENDER_PEARL, 2);
        GAME.ticks(100);
        String summary = Observation.summary();
        // The diamonds and pearls still appear as picked up, but only the first two pearls count
        // as a gain of their own.
        assertTrue(summary.contains("picked up diamond x3, ender pearl x2."), summary);
        assertTrue(summary.contains("they got 2 ender pearl"), summary);
        assertEquals(1, summary.split("they got").length - 1, summary);
    }

    /**
     * A damage source with only an id and no entities.
     */
    private static String cause(String id) {
        return Observation.deathCause(new DamageSource(id, null, null));
    }

    /**
     * Leaves any world in play before joining the named one.
     */
    private static void visit(String world) {
        if (HOST.mc.player != null) HOST.leave();
        GAME.joinAndTalk(world);
    }
}
