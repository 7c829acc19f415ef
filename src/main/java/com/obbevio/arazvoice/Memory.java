package com.obbevio.arazvoice;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.google.gson.annotations.SerializedName;
import com.obbevio.arazvoice.platform.AddonPlatform;

import java.io.IOException;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;

import net.minecraft.client.Minecraft;
import net.minecraft.world.level.storage.LevelResource;

/**
 * Persists the conversation, important facts and counters separately for each world and server.
 * All disk writes happen on a **single** background thread: the LLM response thread
 * and ticks never wait for I/O. State can be cleared in-game via {@link #delete()};
 * a delayed summary writer is checked against the memory generation so it does not bring
 * back an already deleted memory.
 */
public final class Memory {

    private Memory() {}

    /** A remembered moment and when it happened. */
    public record Recollection(@SerializedName("metin") String text, @SerializedName("zaman") long time) {}

    /** Stable long-term knowledge about the player, with an importance used for ordering. */
    public record Fact(@SerializedName("metin") String text, @SerializedName("onem") int importance) {}

    /** Emotional memory; persists across sessions. */
    public static final class EmotionData {
        @SerializedName("ofke") public double anger;
        /**
         * Starts at the curiosity floor Emotion decays toward, so a fresh state sits at rest.
         */
        @SerializedName("merak") public double curiosity = 0.30;
        @SerializedName("eglence") public double amusement;
        @SerializedName("tedirginlik") public double unease;
        @SerializedName("kin") public double grudge;
        @SerializedName("bilinenOlum") public int knownDeaths;
        /**
         * Zero means no decay has run yet; Emotion stamps it on first use instead of decaying.
         */
        @SerializedName("zaman") public long time;
    }

    public static final class MemoryData {
        @SerializedName("konusma") public List<GroqClient.ChatMessage> conversation = new ArrayList<>();
        @SerializedName("sayac") public Map<String, Integer> counter = new HashMap<>();
        @SerializedName("anilar") public List<Recollection> memories = new ArrayList<>();
        @SerializedName("ilkGorusme") public long firstMeeting;
        @SerializedName("oturum") public int session;
        @SerializedName("duygu") public EmotionData emotion = new EmotionData();
        @SerializedName("ozet") public List<Fact> summary = new ArrayList<>();
        @SerializedName("ozetSonrasi") public int sinceSummary;
        @SerializedName("amac") public String goal;
        @SerializedName("amacIlerleme") public int goalProgress;
        @SerializedName("tamamlanan") public List<String> completed = new ArrayList<>();
        @SerializedName("isim") public String playerName; // the name they told Araz
        @SerializedName("sonOlum") public String lastDeath;    // description of the latest death
        @SerializedName("sonOlumZaman") public long lastDeathTime;
    }

    private static final int MEMORY_LIMIT = 12;

    /**
     * One daemon thread keeps writes in submission order, so a later snapshot never lands before
     * an earlier one, and it does not hold the game open on exit.
     */
    private static final ExecutorService WRITER = Executors.newSingleThreadExecutor(task -> {
        Thread thread = new Thread(task, "araz-voice-hafiza");
        thread.setDaemon(true);
        return thread;
    });

    private static MemoryData data = new MemoryData();
    private static Path filePath;
    private static boolean dirty;
    /**
     * Bumped only by delete; writeSummary compares against it to drop summaries computed before an
     * erase.
     */
    private static int generation;

    /** Erasure changes the generation; a delayed summary writer checks this. */
    public static synchronized int generation() { return generation; }

    private static Gson gson() { return new GsonBuilder().setPrettyPrinting().create(); }

    // ---------- loading and saving ----------

    public static synchronized void load(Minecraft mc) {
        filePath = AddonPlatform.I.configDir().resolve("araz_voice").resolve("hafiza").resolve(key(mc) + ".json");
        data = new MemoryData();
        // A save still queued by release() is waited for, so the newest file is read.
        CompletableFuture.runAsync(() -> { }, WRITER).join();
        try {
            if (Files.exists(filePath)) {
                MemoryData loaded = gson().fromJson(Files.readString(filePath), MemoryData.class);
                if (loaded != null) {
                    data = loaded;
                    // Gson leaves fields absent from the file as null, so each collection is
                    // restored to keep later code from hitting nulls.
                    if (data.conversation == null) data.conversation = new ArrayList<>();
                    if (data.counter == null) data.counter = new HashMap<>();
                    if (data.memories == null) data.memories = new ArrayList<>();
                    if (data.emotion == null) data.emotion = new EmotionData();
                    if (data.summary == null) data.summary = new ArrayList<>();
                    if (data.completed == null) data.completed = new ArrayList<>();
                }
            }
        } catch (IOException | JsonParseException e) {
            // A corrupt or unreadable file is not rethrown; the fresh state is written over it by
            // the save below.
            ArazVoice.LOGGER.warn("Could not read Araz's memory, starting empty.", e);
        }
        if (data.firstMeeting == 0L) data.firstMeeting = System.currentTimeMillis();
        // Every load counts as a new session and is saved at once, even when nothing else changed.
        data.session++;
        dirty = true;
        save();
    }

    private static String key(Minecraft mc) {
        String raw;
        if (mc.getSingleplayerServer() != null) {
            raw = "dunya_" + mc.getSingleplayerServer().getWorldPath(LevelResource.ROOT).normalize().getFileName();
        } else if (mc.getCurrentServer() != null) {
            raw = "sunucu_" + mc.getCurrentServer().ip;
        } else {
            raw = "bilinmeyen";
        }
        // Server addresses and world names become file-name safe; any char outside a-z, 0-9, dot,
        // underscore, dash turns into an underscore, so "Play.Ex:25565" gives
        // "sunucu_play.ex_25565".
        return raw.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9._-]", "_");
    }

    /** Writes to the drive only if something has changed; does not enqueue another task while there is no change. */
    public static synchronized void save() {
        if (!dirty || filePath == null) return;
        dirty = false;
        // The JSON is built here under the lock, so the writer thread never reads the live,
        // still-changing state.
        String json = gson().toJson(data);
        Path target = filePath;
        WRITER.execute(() -> {
            try {
                Files.createDirectories(target.getParent());
                // Writing to a temp file and moving it means a crash mid-write leaves the previous
                // file intact.
                Path temporary = target.resolveSibling(target.getFileName() + ".tmp");
                Files.writeString(temporary, json);
                try {
                    Files.move(temporary, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
                } catch (AtomicMoveNotSupportedException e) {
                    Files.move(temporary, target, StandardCopyOption.REPLACE_EXISTING);
                }
            } catch (IOException e) {
                ArazVoice.LOGGER.warn("Could not write Araz's memory.", e);
            }
        });
    }

    /** Marks the state as changed; does not write to the disk itself. */
    public static synchronized void markChanged() { dirty = true; }

    // ---------- access to the memory state ----------

    static synchronized MemoryData data() { return data; }

    public static synchronized Path storagePath() { return filePath; }

    /**
     * Persists the summary into the memory file it was made for. If that is the active world's
     * file ({@link #filePath}), the in-memory state is updated and saved; otherwise only that
     * file on disk is rewritten, so the active world is not tainted with another world's summary.
     * Is dropped if the memory has been erased in the meantime (generation changed), so it does
     * not bring back an already deleted memory.
     */
    public static synchronized void writeSummary(Path target, int generation, List<Fact> summary) {
        if (target == null) return;
        if (generation != Memory.generation) {
            ArazVoice.LOGGER.info("Memory summary dropped: memory was erased in the meantime.");
            return;
        }
        // A summary for the current file goes through the in-memory state, since a direct disk
        // write would be overwritten by the next save of the live data.
        if (target.equals(filePath)) {
            data.summary = new ArrayList<>(summary);
            dirty = true;
            save();
            return;
        }
        WRITER.execute(() -> {
            try {
                // The other world's file is only patched if it still exists; it is never created
                // here.
                if (!Files.exists(target)) return;
                MemoryData loaded = gson().fromJson(Files.readString(target), MemoryData.class);
                if (loaded == null) return;
                loaded.summary = new ArrayList<>(summary);
                Path temporary = target.resolveSibling(target.getFileName() + ".tmp");
                Files.writeString(temporary, gson().toJson(loaded));
                Files.move(temporary, target, StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException | JsonParseException e) {
                ArazVoice.LOGGER.warn("Could not write Araz's memory summary.", e);
            }
        });
    }

    /** Writes the pending changes to the disk when leaving the world and {@link #filePath} is cleared. */
    public static synchronized void release() {
        save();
        // Clearing the path makes every add method a no-op until the next load, while the queued
        // save still writes the old data.
        filePath = null;
        data = new MemoryData();
    }

    /** Erases the current world's memory completely (triggered from in-game): start fresh, blank slate. */
    public static synchronized void delete() {
        generation++; // invalidates the writers that are waiting for the summary
        data = new MemoryData();
        data.firstMeeting = System.currentTimeMillis();
        // Session is set to 1 directly because load is not run after an erase.
        data.session = 1;
        dirty = true;
        save();
    }

    // ---------- additions ----------

    public static synchronized void addConversation(GroqClient.ChatMessage user, GroqClient.ChatMessage araz) {
        if (filePath == null) return;
        if (user != null) data.conversation.add(user);
        // araz must not be null; user may be, for lines Araz speaks unprompted. Only the newest 40
        // messages are kept.
        data.conversation.add(araz);
        while (data.conversation.size() > 40) data.conversation.remove(0);
        dirty = true;
        save();
    }

    public static synchronized void addCounter(String key, int amount) {
        if (filePath == null) return;
        data.counter.merge(key, amount, Integer::sum);
        // Only marks dirty without saving, so frequent counter updates are written with the next
        // save.
        dirty = true;
    }

    public static synchronized void addMemory(String text) {
        if (filePath == null) return;
        data.memories.add(new Recollection(text, System.currentTimeMillis()));
        while (data.memories.size() > MEMORY_LIMIT) data.memories.remove(0);
        dirty = true;
        save();
    }

    /** Records the latest death so it is remembered across sessions. */
    public static synchronized void recordDeath(String summary) {
        if (filePath == null) return;
        data.lastDeath = summary;
        data.lastDeathTime = System.currentTimeMillis();
        dirty = true;
        save();
    }

    // ---------- reading ----------

    public static synchronized List<GroqClient.ChatMessage> last(int count) {
        List<GroqClient.ChatMessage> all = data.conversation;
        // Returns a copy so callers can iterate while the writer or game thread changes the list;
        // count larger than the size returns everything.
        return new ArrayList<>(all.subList(Math.max(0, all.size() - count), all.size()));
    }

    /**
     * Summary sent to the model: sessions and counters; a few remembered moments picked by
     * {@link Recall}; the latest death; the player's name; stable facts about the player (summary);
     * and if no summary yet, a few lines from earlier conversations. The most recent conversation
     * part is sent separately; here only the conversation before that is listed, so nothing is doubled.
     */
    public static synchronized String summary(int recentExcluded) {
        if (filePath == null) return "";
        StringBuilder out = new StringBuilder();
        // Whole days only: 47 hours since first meeting gives 1 day, under 24 hours omits the
        // phrase.
        long days = (System.currentTimeMillis() - data.firstMeeting) / 86_400_000L;
        out.append("- You have been watching them for ").append(data.session)
                .append(data.session == 1 ? " session" : " sessions")
                .append(days > 0 ? ", since " + days + (days == 1 ? " day" : " days") + " ago" : "").append(".\n");
        Map<String, Integer> c = data.counter;
        if (!c.isEmpty()) {
            out.append("- Over all that time they broke ").append(c.getOrDefault("kirilan", 0))
                    .append(" blocks, placed ").append(c.getOrDefault("konan", 0))
                    .append(", killed ").append(c.getOrDefault("oldurulen", 0))
                    .append(" creatures, died ").append(c.getOrDefault("olum", 0))
                    .append(" times and found ").append(c.getOrDefault("elmas", 0))
                    .append(" diamonds.\n");
        }
        if (!data.memories.isEmpty()) {
            long now = System.currentTimeMillis();
            List<Recall.Candidate> candidates = data.memories.stream()
                    .map(m -> new Recall.Candidate(m.text(), m.time())).toList();
            List<Recall.Candidate> chosen = Recall.pick("ani", candidates, 3);
            out.append("- Some moments you remember: ")
                    .append(chosen.stream().map(r -> r.text() + " (" + timeAgo(now - r.time()) + ")").collect(Collectors.joining("; ")))
                    .append(".\n");
        }
        if (data.lastDeath != null) {
            out.append("- Their last death (what you really saw): ").append(data.lastDeath)
                    .append(" (").append(timeAgo(System.currentTimeMillis() - data.lastDeathTime)).append(").\n");
        } else if (data.counter.getOrDefault("olum", 0) > 0) {
            out.append("- You do not know how or where they died before; do not guess.\n");
        }
        if (data.playerName != null) {
            out.append("- Their name (they told you themselves): ").append(data.playerName).append(".\n");
        }
        if (!data.summary.isEmpty()) {
            out.append("- What you know about them: ")
                    .append(data.summary.stream().sorted(Comparator.comparingInt(Fact::importance).reversed()).map(s -> shorten(s.text(), 120)).collect(Collectors.joining("; ")))
                    .append(".\n");
            // Once stable facts exist, raw quotes from old chat are left out.
            return out.toString();
        }
        // No summary yet: quote a few player lines from previous conversations.
        List<GroqClient.ChatMessage> conv = data.conversation;
        // recentExcluded messages at the end are skipped because they are sent separately; the
        // scan covers at most the 12 before them.
        int end = Math.max(0, conv.size() - recentExcluded);
        List<String> said = new ArrayList<>();
        for (int i = Math.max(0, end - 12); i < end; i++) {
            GroqClient.ChatMessage message = conv.get(i);
            // User lines starting with "(" are skipped, and at most the last 5 remaining quotes
            // are used.
            if ("user".equals(message.role()) && !message.content().startsWith("(")) {
                said.add("\"" + shorten(message.content(), 80) + "\"");
            }
        }
        if (!said.isEmpty()) {
            out.append("- Things they said to you before (earlier conversations): ")
                    .append(String.join(", ", said.subList(Math.max(0, said.size() - 5), said.size()))).append(".\n");
        }
        return out.toString();
    }

    private static String timeAgo(long millis) {
        long minutes = millis / 60_000L;
        if (minutes < 2) return "just now";
        if (minutes < 90) return minutes + " min ago";
        // Hours are shown up to 48; 150 minutes gives "2 hours ago", 3000 minutes "2 days ago".
        if (minutes < 2880) return (minutes / 60) + " hours ago";
        return (minutes / 1440) + " days ago";
    }

    private static String shorten(String text, int max) {
        String clean = text.replace("\"", "").strip();
        // Quotes are removed so the text can sit inside the quoted list without breaking it; the
        // cut adds an ellipsis after max chars.
        return clean.length() > max ? clean.substring(0, max) + "…" : clean;
    }
}
