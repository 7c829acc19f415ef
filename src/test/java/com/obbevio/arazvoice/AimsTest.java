/*
 * Drives one shared test game through Araz's aims. Each game test writes a memory file for a fresh
 * world with visit, joins it, then chats, places blocks, moves underground or lets ticks pass. It
 * then waits for the saved memory to hold a given text and checks the parsed JSON fields. The last
 * test calls Objective.findName and Objective.cleanName directly, with several locales.
 */
package com.obbevio.arazvoice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;

import java.util.List;
import java.util.Locale;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;

/** Job 11: Araz's secret aims, reached through talk and watching, and counted once a minute. */
class AimsTest {
    /**
     * Launched once for the whole class with a key in the settings, so every test runs in the same
     * game and uses its own world name to keep the memory files apart.
     */
    private static final TestGame GAME = TestGame.launch("\"anahtar\": \"gsk_test\"");

    @Test
    void eachAimIsReachedAsTheGameGoesOnAndANewOneFollows() {
        visit("name", "{\"amac\": \"isim\"}");
        GAME.host.chat("/arazvoice My name is Kerem.");
        // awaitMemory waits until the named world's memory file holds the text, then returns it
        // parsed.
        JsonObject memory = GAME.awaitMemory("name", "you achieved your aim: they told you their name (Kerem)");
        assertEquals("Kerem", memory.get("isim").getAsString());
        assertEquals("[\"isim\"]", memory.get("tamamlanan").toString());
        // Once "isim" is in "tamamlanan", the next aim is one of the three others, picked at
        // random.
        assertTrue(List.of("yatak", "mesale", "adi").contains(memory.get("amac").getAsString()));

        visit("bed", "{\"amac\": \"yatak\"}");
        place(Items.RED_BED);
        GAME.awaitMemory("bed", "you achieved your aim: you found out where they sleep");

        visit("torch", "{\"amac\": \"mesale\"}");
        goUnderground();
        GAME.ticks(1200); // the file is saved each minute, with the dark minute counted
        GAME.awaitMemory("torch", "\"amacIlerleme\": 1,");
        // Nine more minutes make ten dark minutes in all, which completes the torch aim.
        GAME.ticks(9 * 1200);
        GAME.awaitMemory("torch", "you achieved your aim: they stopped lighting torches in the dark");

        visit("araz", "{\"amac\": \"adi\"}");
        GAME.host.chat("/arazvoice Araz, look at me.");
        memory = GAME.awaitMemory("araz", "you achieved your aim: they said your name");
        // The aim that was just reached is not chosen again at once.
        assertFalse("adi".equals(memory.get("amac").getAsString()));
    }

    @Test
    void knownAndReachedAimsAreSkippedUntilOnlyTheRepeatableOnesAreLeft() {
        // Their name is known and two aims were reached before: his name is the only aim left.
        visit("choice", "{\"amac\": \"isim\", \"isim\": \"Kerem\", \"tamamlanan\": [\"yatak\", \"mesale\"]}");
        GAME.host.chat("/arazvoice Araz, look at me.");
        // The reached aim is "adi", even though "amac" was "isim", because the name was already
        // known.
        JsonObject memory = GAME.awaitMemory("choice", "they said your name");
        // Then all are reached: a repeatable one follows, not the one just reached.
        assertEquals("mesale", memory.get("amac").getAsString());
    }

    @Test
    void aTorchStartsTheDarkCountAgain() {
        // Starts at 8 counted minutes. The placed torch resets the count, so one minute later it
        // reads 1, not 9.
        visit("relit", "{\"amac\": \"mesale\", \"amacIlerleme\": 8}");
        goUnderground();
        place(Items.TORCH);
        GAME.ticks(1200);
        GAME.awaitMemory("relit", "\"amacIlerleme\": 1,");
    }

    @Test
    void anInvalidStoredNameIsErasedWithItsTraces() {
        // The stored name "Nothing" is invalid, so the test expects every trace of it to go: the
        // name, its entry in "tamamlanan", the summary line, the memory that quotes it, and the
        // name inside the stored reply.
        visit("wrong", """
                {"isim": "Nothing", "tamamlanan": ["isim"], "amac": "yatak",
                 "anilar": [{"metin": "they told you their name: Nothing", "zaman": 1},
                            {"metin": "nothingness scares them", "zaman": 2}],
                 "ozet": [{"metin": "Their name is Nothing.", "onem": 3}],
                 "konusma": [{"rol": "assistant", "icerik": "{\\"say\\": \\"Go away, Nothing.\\", \\"x\\": 1}"}]}""");
        // One minute lets the periodic save run, which is when the clean-up shows in the file.
        GAME.ticks(1200);
        JsonObject memory = GAME.awaitMemory("wrong", "Go away.");
        assertNull(memory.get("isim"));
        assertEquals("[]", memory.get("tamamlanan").toString());
        assertEquals("[]", memory.get("ozet").toString());
        // "nothingness scares them" stays even though it holds the word in lower case; only the
        // memory that states the name is dropped.
        assertEquals("[{\"metin\":\"nothingness scares them\",\"zaman\":2}]", memory.get("anilar").toString());
        assertEquals("{\"say\":\"Go away.\",\"x\":1}",
                memory.getAsJsonArray("konusma").get(0).getAsJsonObject().get("icerik").getAsString());
    }

    @Test
    void namesComeOnlyFromPlainStatementsAndMustLookLikeNames() {
        var tr = Locale.forLanguageTag("tr");
        // The name is found mid-sentence and comes back capitalized.
        assertEquals("Kerem", Objective.findName("well, my name is kerem and I build", Locale.ROOT));
        assertEquals("Ayşe", Objective.findName("Ayşe benim adım.", tr));
        assertEquals("İsmail", Objective.findName("bana ismail de!", tr));
        assertEquals("Jürgen", Objective.findName("Ich heiße Jürgen", Locale.GERMAN));
        assertEquals("小明", Objective.findName("我叫小明", Locale.CHINESE));
        // A "call me" that is not followed by a name, and "my name is not ...", give no name.
        assertNull(Objective.findName("call me when you are ready", Locale.ROOT));
        assertNull(Objective.findName("my name is not important", Locale.ROOT));

        assertEquals("Steve", Objective.cleanName("  steve! ", Locale.ROOT));
        assertEquals("Mary Ann", Objective.cleanName("mary ann", Locale.ROOT));
        assertEquals("O'Neil", Objective.cleanName("O'Neil", Locale.ROOT));
        assertEquals("李", Objective.cleanName("李", Locale.ROOT));
        // These are rejected: a word taken for a literal, a single letter, digits, three words, 21
        // letters in one word, Araz's own name, and "ADIM" under the Turkish locale.
        for (String bad : new String[] {"null", "x", "R2D2", "Mary Ann Lee", "abcdefghijklmnopqrstu", "Araz", "ADIM"})
            assertNull(Objective.cleanName(bad, tr), bad);
        // Two words of 10 and 9 letters pass and are capitalized, while the single 21-letter word
        // above does not.
        assertEquals("Abcdefghij Klmnopqrst", Objective.cleanName("abcdefghij klmnopqrst", Locale.ROOT));
    }

    /** Goes to a local world whose memory, from an earlier visit, holds the given JSON. */
    private static void visit(String world, String memory) {
        // The game is shared, so a world left open by an earlier test or step must be left first.
        if (GAME.host.mc.player != null) GAME.host.leave();
        GAME.writeMemory(world, memory);
        GAME.joinAndTalk(world);
    }

    /** Places the item's block on the ground next to the player. */
    private static void place(Item item) {
        GAME.host.give(item, 1);
        // Clicks the top face of the block under the player's feet at x 1, z 0, so the item's
        // block is placed on top of it.
        GAME.host.useItemOn(new BlockPos(1, (int) GAME.host.mc.player.getY() - 1, 0), Direction.UP);
    }

    /** Below y 40 with stone overhead: every minute is dark. */
    private static void goUnderground() {
        // At y 30 the player is below 40, and the stone at y 33 is just above their head.
        GAME.host.mc.player.setPos(0.5, 30, 0.5);
        GAME.host.mc.level.setBlock(new BlockPos(0, 33, 0), Blocks.STONE.defaultBlockState());
    }
}
