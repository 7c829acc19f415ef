/*
 * Counts finished chat rounds in the shared Memory data. When ten rounds have passed, or at exit
 * with a storage path and at least two rounds, it builds a text digest of old facts, the player's
 * name, remembered moments and the last 24 conversation turns. It sends that digest to the chat
 * model with the fixed TASK instruction and parses the JSON reply into at most six facts. Memory
 * data is read and changed only while holding the Memory class lock. The model call runs
 * asynchronously after the lock is released, and failures are only logged.
 */
package com.obbevio.arazvoice;

import com.google.gson.JsonParser;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * Every ten rounds (and once more on exit, if at least two rounds passed) Araz
 * asks the dialogue model for a fresh summary of what it remembers: old facts,
 * remembered moments and recent conversation, merged into at most six facts.
 * Best effort: if the call fails, the summary is simply skipped.
 */
public final class MemorySummary {
    private MemorySummary() {}

    /** Rounds between summaries. */
    private static final int ROUNDS_PER_SUMMARY = 10;

    /**
     * Set just before the request and cleared in the completion callback or the catch, so a second
     * summary is not started while one is in flight.
     */
    private static volatile boolean running;

    /** Called after every finished chat round; summarises when due. */
    public static void roundEnded() {
        boolean due;
        synchronized (Memory.class) {
            var data = Memory.data();
            data.sinceSummary++;
            Memory.markChanged();
            // The counter is reset only when summarize gets past its early checks, so while
            // summarizing cannot run, every later round is due again.
            due = data.sinceSummary >= ROUNDS_PER_SUMMARY;
        }
        if (due) summarize();
    }

    /** Called on exit: last chance for a summary. */
    public static void onExit() {
        boolean needed;
        synchronized (Memory.class) {
            needed = Memory.storagePath() != null && Memory.data().sinceSummary >= 2;
        }
        if (needed) summarize();
    }

    private static void summarize() {
        // These early returns leave sinceSummary unchanged, so the next round retries.
        if (running || !Settings.get().hasBrain() || !GroqClient.brainReady()) return;
        Path target;
        int generation;
        String input;
        synchronized (Memory.class) {
            target = Memory.storagePath();
            generation = Memory.generation();
            var data = Memory.data();
            if (target == null || data.conversation.isEmpty()) return;
            input = input(data);
            // The counter is reset before the request is sent, so a failed request waits another
            // ten rounds.
            data.sinceSummary = 0;
            Memory.markChanged();
        }
        running = true;
        var messages = List.of(
            new GroqClient.ChatMessage("system", TASK),
            new GroqClient.ChatMessage("user", input));
        try {
            GroqClient.chat(messages, new GroqClient.ChatOptions(true, null, 400))
                .whenComplete((reply, error) -> {
                    running = false;
                    if (error != null) {
                        ArazVoice.LOGGER.info("Memory summary skipped: {}", error.getMessage());
                        return;
                    }
                    var summary = read(reply);
                    if (summary.isEmpty()) return;
                    // The path and generation were captured under the lock when the input was
                    // built, so the write refers to that same memory state.
                    Memory.writeSummary(target, generation, summary);
                    ArazVoice.LOGGER.info("Araz's memory was summarised ({} facts).", summary.size());
                });
        } catch (RuntimeException e) {
            // Covers exceptions thrown synchronously by the chat call, which never reach the
            // callback.
            running = false;
            ArazVoice.LOGGER.info("Memory summary skipped: {}", e.getMessage());
        }
    }

    private static final String TASK = """
        You keep the memory of Araz, a creature that silently watches one Minecraft \
        player ("the one who walks"). From the old facts, the remembered moments \
        and the recent conversation, write at most 6 short facts about the player: \
        their name only if they clearly stated it, fears, questions they keep asking, \
        insults, promises, notable moments. Keep important old facts; merge \
        duplicates; drop trivia. \
        Only what the player said or did: Araz's own lines are NOT evidence (he may \
        bluff), so never turn his claims into facts. English, one short sentence each. \
        Importance 3 = most important.
        Reply ONLY JSON: {"facts":[{"text":"...","importance":1}]}""";

    private static String input(Memory.MemoryData data) {
        var b = new StringBuilder();
        b.append("Old facts:\n");
        // With no stored facts, the model gets an explicit "(none)". A known player name is added
        // as an extra fact with importance 3.
        if (data.summary.isEmpty()) b.append("- (none)\n");
        for (var fact : data.summary)
            b.append("- [").append(fact.importance()).append("] ").append(fact.text()).append('\n');
        if (data.playerName != null)
            b.append("- [3] Their name is ").append(data.playerName).append(".\n");
        b.append("Remembered moments:\n");
        for (var memory : data.memories) b.append("- ").append(memory.text()).append('\n');

        b.append("Recent conversation:\n");
        var turns = data.conversation;
        // Only the newest 24 turns are used. For example, 30 turns give subList(6, 30).
        for (var turn : turns.subList(Math.max(0, turns.size() - 24), turns.size())) {
            if ("user".equals(turn.role())) {
                // Skip bookkeeping turns written in parentheses.
                if (turn.content().startsWith("(")) continue;
                // Removes a leading "[spoken, language: xx] " tag from the player's words.
                b.append("Player: ")
                    .append(turn.content().replaceFirst("^\\[spoken, language: \\w+\\] ", ""))
                    .append('\n');
            } else {
                String say;
                String action;
                try {
                    // Araz turns are expected to be JSON with "say" and "action". If parsing
                    // fails, the raw text becomes the line and the action counts as none. Any
                    // action other than "none" is shown in parentheses.
                    var parsed = JsonParser.parseString(turn.content()).getAsJsonObject();
                    say = parsed.has("say") ? parsed.get("say").getAsString() : "";
                    action = parsed.has("action") ? parsed.get("action").getAsString() : "none";
                } catch (RuntimeException e) {
                    say = turn.content();
                    action = "none";
                }
                b.append("Araz: ").append(say)
                    .append("none".equals(action) ? "" : " (" + action + ")").append('\n');
            }
        }
        return b.toString();
    }

    private static List<Memory.Fact> read(String reply) {
        var result = new ArrayList<Memory.Fact>();
        if (reply == null) return result;
        // Only the span from the first '{' to the last '}' is parsed, so text around the JSON is
        // ignored.
        int from = reply.indexOf('{');
        int to = reply.lastIndexOf('}');
        if (from < 0 || to <= from) return result;
        try {
            var root = JsonParser.parseString(reply.substring(from, to + 1)).getAsJsonObject();
            if (!root.has("facts") || !root.get("facts").isJsonArray()) return result;
            for (var element : root.getAsJsonArray("facts")) {
                if (result.size() >= 6) break;
                String text;
                int importance = 1;
                if (element.isJsonObject()) {
                    var object = element.getAsJsonObject();
                    text = object.has("text") ? object.get("text").getAsString() : "";
                    if (object.has("importance")) importance = object.get("importance").getAsInt();
                } else text = element.getAsString();
                text = text.strip();
                // Blank entries are dropped. Text is cut to 160 characters, and importance is
                // clamped to the range 1 to 3, so 5 becomes 3 and 0 becomes 1.
                if (!text.isEmpty())
                    result.add(new Memory.Fact(text.length() > 160 ? text.substring(0, 160) : text,
                        Math.max(1, Math.min(3, importance))));
            }
        } catch (RuntimeException e) {
            // A malformed entry ends parsing, and the facts already collected are still returned.
            ArazVoice.LOGGER.info("Could not read the memory summary.");
        }
        return result;
    }
}
