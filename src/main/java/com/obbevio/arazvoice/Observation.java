/*
 * Watches the local player's activity on the client and turns it into running counts and short
 * English event sentences. register hooks block breaks, block uses and attacks into onBroken,
 * onPlaced and the hit table. tick must be called once per client tick; it drives the polled
 * checks for kills, death, dimension, sleep, health and inventory. Every observation goes through
 * event, which keeps the last eight, passes each one to Emotion and parks the newest notable one
 * for takePending. summary turns the counters and recent events into prompt text, and forget
 * clears all of this state.
 */
package com.obbevio.arazvoice;

import com.obbevio.arazvoice.platform.AddonPlatform;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Gözlemci: oyuncunun oyun içinde yaptıklarını (blok kırma, koyma, öldürme, eşya toplama,
 * boyut değişimi, uyku, ölüm) kendiliğinden izler.
 *
 * Sıradan olaylar sessizce sayılır ve yalnızca özette görünür. Öne çıkan şeyler
 * {@link #event} ile bildirilir: son olaylara eklenir ve sohbete beslenmek üzere bekletilir.
 */
public final class Observation {
    /**
     * Only static members; never instantiated.
     */
    private Observation() {
    }

    /**
     * notable marks events that may be offered to the chat through takePending; the rest only
     * reach the recent list and Emotion.
     */
    public record ObservedEvent(String text, long time, boolean notable) {
    }

    /**
     * Session counters keyed by the registry path with underscores turned into spaces, e.g.
     * "deepslate_diamond_ore" becomes "deepslate diamond ore"; summary reads them through
     * maxCount.
     */
    private static final Map<String, Integer> BROKEN = new ConcurrentHashMap<>();
    private static final Map<String, Integer> PLACED = new ConcurrentHashMap<>();
    private static final Map<String, Integer> KILLED = new ConcurrentHashMap<>();
    private static final Map<String, Integer> GAINED = new ConcurrentHashMap<>();
    /**
     * Guarded by the class lock taken in event, summary and forget; ArrayDeque itself is not
     * thread-safe.
     */
    private static final Deque<ObservedEvent> RECENT_EVENTS = new ArrayDeque<>();
    /**
     * Holds at most one event; a newer notable event replaces an older one that was not yet taken.
     */
    private static volatile ObservedEvent pending;

    /**
     * Matched against the raw registry path with underscores, not the spaced display name.
     */
    private static final Set<String> VALUABLE = Set.of(
            "diamond", "emerald", "netherite_ingot", "netherite_scrap",
            "ancient_debris", "ender_pearl", "ender_eye", "blaze_rod",
            "totem_of_undying", "elytra", "enchanted_golden_apple",
            "nether_star", "trident", "heart_of_the_sea", "echo_shard",
            "diamond_sword", "diamond_pickaxe", "netherite_sword", "golden_apple");

    /**
     * Also matched against the raw path, so entries like "iron_golem" must keep their underscores.
     */
    private static final Set<String> NOTABLE_KILLS = Set.of(
            "villager", "iron_golem", "wolf", "cat", "horse", "parrot", "allay",
            "warden", "wither", "ender_dragon", "elder_guardian", "wandering_trader",
            "fox", "axolotl", "sniffer", "camel", "donkey", "llama");

    // "Bir şeyler kuruyor" tespiti: 10 dakikada bu bölgede bu kadar yerleştirme → yapı inşası.
    private static final Deque<long[]> PLACEMENTS = new ArrayDeque<>(); // {x,z,time}
    /**
     * Milliseconds of the last building report; 0 lets the first qualifying burst report at once.
     */
    private static long buildingReportedAt;

    /**
     * Entity id mapped to the tick counter value of the local player's latest hit on it; a later
     * hit overwrites the value.
     */
    private static final Map<Integer, Long> HIT_ENTITIES = new ConcurrentHashMap<>();
    /**
     * Summed item counts from the last scan; null means no baseline yet, so the next scan only
     * records one.
     */
    private static Map<Item, Integer> previousInventory;
    private static ResourceKey<Level> previousDimension;
    private static boolean wasSleeping;
    private static boolean wasDead;
    private static boolean wasLowHealth;
    private static int deathCount;
    private static long tick;
    /** Son ölüm ya da diriliş anı; bu ana yakın envanter farkları güvenilmez sayılıp atlanır. */
    private static long deathOrRespawnAt;
    /** Son elmas madeni kırılan zaman — hemen ardından gelen elmaslar ayrıca bildirilmesin diye. */
    private static long lastDiamondMinedAt;
    private static final long KILL_WINDOW = 40; // ~2 sn: vuruşla ölüm bu kadar yakın olmalı

    public static void register() {
        AddonPlatform.I.onBlockBroken(state -> onBroken(state));
        // The position passed on is the block next to the clicked face, where a placed block would
        // appear; the placement is counted from the held item at use time.
        AddonPlatform.I.onBlockUsed((player, world, hand, hit) -> {
            // Yalnızca istemcideki yerel oyuncunun yerleştirmeleri sayılır
            if (world.isClientSide() && player == Minecraft.getInstance().player) {
                Item held = player.getItemInHand(hand).getItem();
                if (held instanceof BlockItem blockItem)
                    onPlaced(blockItem, hit.getBlockPos().relative(hit.getDirection()));
            }
        });
        AddonPlatform.I.onEntityAttacked((player, world, entity) -> {
            if (world.isClientSide() && player == Minecraft.getInstance().player)
                HIT_ENTITIES.put(entity.getId(), tick);
        });
    }

    /**
     * The spaced name is checked with contains for ore, so "deepslate diamond ore" matches too.
     * lastDiamondMinedAt is set here so inventory can skip the diamonds this break yields.
     */
    private static void onBroken(BlockState state) {
        String name = name(BuiltInRegistries.BLOCK.getKey(state.getBlock()).getPath());
        BROKEN.merge(name, 1, Integer::sum);
        Memory.addCounter("kirilan", 1);
        if (name.contains("diamond ore")) {
            Memory.addCounter("elmas", 1);
            lastDiamondMinedAt = System.currentTimeMillis();
            event("they mined diamond ore", true);
        } else if (name.equals("ancient debris")) {
            event("they dug out ancient debris", true);
        } else if (name.equals("spawner")) {
            event("they broke a monster spawner", true);
        } else if (name.endsWith("bed")) {
            event("they broke a bed", false);
        }
    }

    private static void onPlaced(BlockItem blockItem, BlockPos pos) {
        String name = name(BuiltInRegistries.BLOCK.getKey(blockItem.getBlock()).getPath());
        PLACED.merge(name, 1, Integer::sum);
        Memory.addCounter("konan", 1);
        if (name.endsWith("bed")) {
            event("they placed a bed", false);
            Objective.observation(Objective.BED);
        } else if (name.endsWith("torch")) {
            Objective.observation(Objective.TORCH);
        }

        // Bir şeyler inşa ediyor mu? 10 dakikadaki yerleştirmelerden en az 40'ı birbirine yakınsa bu bir yapı.
        PLACEMENTS.addLast(new long[]{pos.getX(), pos.getZ(), System.currentTimeMillis()});
        long cutoff = System.currentTimeMillis() - 10 * 60_000L;
        while (!PLACEMENTS.isEmpty() && PLACEMENTS.peekFirst()[2] < cutoff) PLACEMENTS.removeFirst();
        if (PLACEMENTS.size() >= 40 && System.currentTimeMillis() - buildingReportedAt > 15 * 60_000L) {
            long nearby = PLACEMENTS.stream()
                    .filter(k -> Math.abs(k[0] - pos.getX()) <= 16 && Math.abs(k[1] - pos.getZ()) <= 16)
                    .count();
            if (nearby >= 40) {
                buildingReportedAt = System.currentTimeMillis();
                // The material comes from the top two of the whole-session PLACED counts, not only
                // from the placements in this burst.
                String material = maxCount(PLACED, 2);
                event("they are building something, mostly of " + material, true);
                Memory.addMemory("watched them build something of " + material);
            }
        }
    }

    /**
     * The counter advances before the null check, so it keeps counting on frames with no player or
     * world.
     */
    public static void tick(Minecraft mc) {
        tick++;
        LocalPlayer p = mc.player;
        if (p == null || mc.level == null) return;

        // Kill and death checks run every 5 ticks so a kill is still seen within the 40-tick
        // window; the rest runs every 20 ticks, and the inventory scan every 100, which is also a
        // multiple of 20.
        if (tick % 5 == 0) {
            findKills(mc);
            checkDeath(mc, p);
        }
        if (tick % 20 != 0) return; // geri kalan yoklamaları saniyede bir yeter

        // Boyut değişimi
        ResourceKey<Level> dimension = mc.level.dimension();
        // A null previous value, as after forget or on the first tick, only records the dimension
        // without an event.
        if (previousDimension != null && dimension != previousDimension) {
            if (dimension == Level.NETHER)
                event("they went through a portal into the Nether", true);
            else if (dimension == Level.END) {
                event("they entered the End", true);
                Memory.addMemory("watched them enter the End");
            } else if (dimension == Level.OVERWORLD)
                event("they came back to the overworld from "
                        + (previousDimension == Level.NETHER ? "the Nether" : "the End"), false);
        }
        previousDimension = dimension;

        boolean dead = p.isDeadOrDying();
        boolean sleeping = p.isSleeping();
        // Events fire only on the rising edge, so staying asleep or staying hurt is reported once.
        if (sleeping && !wasSleeping) {
            event("they lay down in a bed and slept", true);
            Objective.observation(Objective.BED);
        }
        wasSleeping = sleeping;
        // Excluded while dead so dying does not also count as badly hurt; e.g. 5 of 20 health
        // gives 0.25 and counts, 6 of 20 gives exactly 0.3 and does not.
        boolean lowHealth = !dead && p.getHealth() / p.getMaxHealth() < 0.3f;
        if (lowHealth && !wasLowHealth) event("they were badly hurt, almost dead", false);
        wasLowHealth = lowHealth;

        // The inventory scan runs every 100 ticks (about 5 s). In creative mode, where items
        // appear freely, the diff is skipped; the baseline is still refreshed.
        if (tick % 100 == 0) {
            // Bir kap ekranı açıkken, ölüyken ya da ölüm/dirilişten sonraki 10 sn içinde envanter
            // farkı bildirilmez; yalnızca yeni taban kaydedilir.
            boolean skipDiff = p.isCreative()
                    || Compat.currentScreen(mc) instanceof AbstractContainerScreen<?>
                    || dead
                    || System.currentTimeMillis() - deathOrRespawnAt < 10_000;
            inventory(p, skipDiff);
        }
    }

    /**
     * deathOrRespawnAt is updated on both edges of the dead flag, so the inventory scan's
     * 10-second skip covers both dying and respawning.
     */
    private static void checkDeath(Minecraft mc, LocalPlayer p) {
        boolean dead = p.isDeadOrDying();
        if (dead != wasDead) deathOrRespawnAt = System.currentTimeMillis();
        if (dead && !wasDead) {
            deathCount++;
            Memory.addCounter("olum", 1);
            String cause = deathCause(p.getLastDamageSource());
            String description = (cause != null ? cause : "cause unknown to you") + ", " + place(mc, p);
            Memory.recordDeath(description);
            // The count suffix appears from the second death on, e.g. "(3 times this session)".
            event("they died: " + description + (deathCount > 1 ? " (" + deathCount + " times this session)" : ""), true);
        }
        wasDead = dead;
    }

    /**
     * Ölüm sebebini okunur bir İngilizce cümleye çevirir. Bilinmeyen ya da genel sebepler
     * uydurulmaz: bu durumda null döner.
     */
    static String deathCause(DamageSource source) {
        if (source == null) return null;
        // For a ranged kill the attacker is the shooter and the direct entity is the projectile,
        // e.g. a skeleton and an arrow give "killed by a skeleton (with an arrow)".
        Entity attacker = source.getEntity();
        Entity direct = source.getDirectEntity();
        if (attacker != null) {
            String kind = BuiltInRegistries.ENTITY_TYPE.getKey(attacker.getType()).getPath();
            String who;
            // Kills by the "araz" entity type are described in the second person.
            if ("araz".equals(kind)) who = "you (Araz)";
            else if (attacker instanceof Player) who = "another player";
            else who = withArticle(name(kind));
            StringBuilder cause = new StringBuilder("killed by ").append(who);
            if (direct != null && direct != attacker)
                cause.append(" (with ").append(withArticle(name(
                        BuiltInRegistries.ENTITY_TYPE.getKey(direct.getType()).getPath()))).append(")");
            return cause.toString();
        }
        // A null message id is treated like an empty one, which maps to null along with the
        // generic ids.
        String id = source.getMsgId() == null ? "" : source.getMsgId();
        return switch (id) {
            case "fall" -> "fell from a high place";
            case "drown" -> "drowned";
            case "lava" -> "burned in lava";
            case "inFire", "onFire", "campfire" -> "burned to death";
            case "hotFloor" -> "burned on magma blocks";
            case "starve" -> "starved";
            case "cactus" -> "was pricked to death by a cactus";
            case "sweetBerryBush" -> "was pricked to death by a berry bush";
            case "inWall" -> "suffocated inside a wall";
            case "cramming" -> "was squished too much";
            case "flyIntoWall" -> "flew into a wall";
            case "outOfWorld", "outsideBorder" -> "fell out of the world";
            case "lightningBolt" -> "was struck by lightning";
            case "freeze" -> "froze to death";
            case "magic", "indirectMagic" -> "was killed by magic";
            case "wither" -> "withered away";
            case "dragonBreath" -> "was killed by dragon breath";
            case "stalagmite" -> "was impaled on a stalagmite";
            case "fallingBlock", "fallingStalactite", "anvil" -> "was crushed by a falling block";
            case "explosion", "badRespawnPoint" -> "blew up";
            case "generic", "genericKill", "" -> null;
            // Unlisted ids keep their raw id in parentheses rather than being dropped.
            default -> "died (" + id + ")";
        };
    }

    /**
     * Builds a string like "at about 10 64 -20, in a <biome>, on the surface, in water"; the biome
     * clause is left out when Compat returns null.
     */
    private static String place(Minecraft mc, LocalPlayer p) {
        BlockPos b = p.blockPosition();
        StringBuilder s = new StringBuilder("at about ").append(b.getX()).append(' ').append(b.getY())
                .append(' ').append(b.getZ());
        String biome = Compat.biome(mc, b);
        if (biome != null) s.append(", in a ").append(biome);
        ResourceKey<Level> dimension = mc.level.dimension();
        if (dimension == Level.NETHER) s.append(", in the Nether");
        else if (dimension == Level.END) s.append(", in the End");
        else s.append(mc.level.canSeeSky(b) ? ", on the surface" : ", under cover or underground");
        if (p.isInWater()) s.append(", in water");
        return s.toString();
    }

    /** "cow" → "a cow", "iron golem" → "an iron golem". */
    private static String withArticle(String name) {
        // Only lowercase a, e, i, o and u count as vowels; an empty name gets "a ".
        return (name.isEmpty() || "aeiou".indexOf(name.charAt(0)) < 0 ? "a " : "an ") + name;
    }

    /**
     * An entity that is dead or dying is counted as a kill only if the local player hit it within
     * KILL_WINDOW ticks; the entry is removed either way so it is never counted twice.
     */
    private static void findKills(Minecraft mc) {
        for (var it = HIT_ENTITIES.entrySet().iterator(); it.hasNext(); ) {
            var e = it.next();
            Entity v = mc.level.getEntity(e.getKey());
            if (v instanceof LivingEntity living && living.isDeadOrDying()) {
                it.remove();
                if (tick - e.getValue() > KILL_WINDOW) continue;
                String kind = BuiltInRegistries.ENTITY_TYPE.getKey(v.getType()).getPath();
                // Deaths of the "araz" entity type are not counted as kills.
                if ("araz".equals(kind)) continue;
                KILLED.merge(name(kind), 1, Integer::sum);
                Memory.addCounter("oldurulen", 1);
                if (NOTABLE_KILLS.contains(kind)) {
                    event("they killed " + withArticle(name(kind)), true);
                    Memory.addMemory("watched them kill " + withArticle(name(kind)));
                }
            } else if (v == null || tick - e.getValue() > KILL_WINDOW + 10) {
                it.remove();
            }
        }
    }

    /**
     * Only increases are counted; items that drop or get used are ignored. Example: 3 diamonds
     * before and 5 now gives a diff of 2, added to GAINED and reported as "they got 2 diamond"
     * unless diamond ore was broken in the last 30 seconds.
     */
    private static void inventory(LocalPlayer p, boolean baselineOnly) {
        Map<Item, Integer> current = new HashMap<>();
        for (int i = 0; i < p.getInventory().getContainerSize(); i++) {
            ItemStack s = p.getInventory().getItem(i);
            if (!s.isEmpty()) current.merge(s.getItem(), s.getCount(), Integer::sum);
        }
        // With baselineOnly the diff is skipped but the baseline is still replaced below, so items
        // gained during a skipped period are never reported later.
        if (previousInventory != null && !baselineOnly) {
            for (var e : current.entrySet()) {
                int diff = e.getValue() - previousInventory.getOrDefault(e.getKey(), 0);
                if (diff <= 0) continue;
                String path = BuiltInRegistries.ITEM.getKey(e.getKey()).getPath();
                GAINED.merge(name(path), diff, Integer::sum);
                // Yalnızca değerli eşyalar olay olarak bildirilir. Son 30 sn içinde elmas madeni
                // kırıldıysa gelen elmaslar ondandır ve zaten bildirilmiştir.
                boolean minedDiamond = path.equals("diamond")
                        && System.currentTimeMillis() - lastDiamondMinedAt < 30_000;
                if (VALUABLE.contains(path) && !minedDiamond)
                    event("they got " + diff + " " + name(path), true);
            }
        }
        // The map is replaced as a whole, so every scan compares against the one just before it.
        previousInventory = current;
    }

    /** Bir gözlemi kaydeder: son olaylara eklenir ve duyguya iletilir. {@code notable} ise
        sohbette kendiliğinden söylenmek üzere bekletilir. */
    private static synchronized void event(String text, boolean notable) {
        ObservedEvent o = new ObservedEvent(text, System.currentTimeMillis(), notable);
        RECENT_EVENTS.addLast(o);
        while (RECENT_EVENTS.size() > 8) RECENT_EVENTS.removeFirst();
        if (notable) pending = o;
        Emotion.observation(text, notable);
    }

    /** Sohbete şunu kendiliğinden söylemsin mi diye gelen, henüz iletilmemiş ve 2 dakikadan
        taze son olay. Alınınca bir daha dönmez — aynı şey iki kez söylenmez. */
    public static ObservedEvent takePending() {
        ObservedEvent o = pending;
        pending = null;
        // The slot is cleared before the age check, so an event older than 2 minutes is discarded
        // rather than returned later.
        return o == null || System.currentTimeMillis() - o.time() >= 120_000 ? null : o;
    }

    /** Sohbet istemi için kısa, gerçekçi bir "gördüklerim" özeti. */
    public static synchronized String summary() {
        StringBuilder s = new StringBuilder();
        int brokenCount = total(BROKEN);
        int placedCount = total(PLACED);
        int killedCount = total(KILLED);
        if (brokenCount + placedCount + killedCount > 0 || !GAINED.isEmpty()) {
            s.append("- What you watched them do this session:");
            if (brokenCount > 0) s.append(" broke ").append(brokenCount).append(" blocks (mostly ")
                    .append(maxCount(BROKEN, 3)).append(");");
            if (placedCount > 0) s.append(" placed ").append(placedCount).append(" blocks (mostly ")
                    .append(maxCount(PLACED, 3)).append(");");
            if (killedCount > 0) s.append(" killed ").append(killedCount).append(" creatures (")
                    .append(maxCount(KILLED, 3)).append(");");
            if (!GAINED.isEmpty()) s.append(" picked up ").append(maxCount(GAINED, 4)).append(";");
            // Removes the trailing semicolon of the last clause; at least one clause is always
            // appended, because the enclosing condition requires a nonzero total or a non-empty
            // GAINED.
            s.setLength(s.length() - 1);
            s.append(".\n");
        }
        if (!RECENT_EVENTS.isEmpty()) {
            // Son olaylardan en çok üçü Recall ile seçilir.
            long now = System.currentTimeMillis();
            List<Recall.Candidate> cand = RECENT_EVENTS.stream()
                    .map(o -> new Recall.Candidate(o.text(), o.time()))
                    .toList();
            s.append("- Some recent things you saw: ")
                    .append(Recall.pick("olay", cand, 3).stream()
                            .map(o -> o.text() + " (" + timeAgo(now - o.time()) + ")")
                            .collect(Collectors.joining("; ")))
                    .append(".\n");
        }
        return s.toString();
    }

    /**
     * Rounds down: 90,000 ms gives "1 min ago", 7,200,000 ms gives "2 h ago", anything under a
     * minute is "just now".
     */
    private static String timeAgo(long ms) {
        long sec = ms / 1000;
        return sec < 60 ? "just now" : sec < 3600 ? (sec / 60) + " min ago" : (sec / 3600) + " h ago";
    }

    private static int total(Map<String, Integer> m) {
        return m.values().stream().mapToInt(Integer::intValue).sum();
    }

    /**
     * Highest counts first, e.g. "stone x12, dirt x5"; ties follow the map's iteration order,
     * which is not defined.
     */
    private static String maxCount(Map<String, Integer> m, int n) {
        return m.entrySet().stream()
                .sorted(Map.Entry.<String, Integer>comparingByValue().reversed())
                .limit(n)
                .map(e -> e.getKey() + " x" + e.getValue())
                .collect(Collectors.joining(", "));
    }

    private static String name(String path) {
        return path.replace('_', ' ');
    }

    /**
     * Resets every counter and edge flag; the tick counter is kept. Because the inventory baseline
     * and dimension are nulled, the next scans only record fresh values and report nothing.
     */
    public static synchronized void forget() {
        BROKEN.clear();
        PLACED.clear();
        KILLED.clear();
        GAINED.clear();
        RECENT_EVENTS.clear();
        PLACEMENTS.clear();
        HIT_ENTITIES.clear();
        pending = null;
        previousInventory = null;
        previousDimension = null;
        wasSleeping = wasDead = wasLowHealth = false;
        deathCount = 0;
        buildingReportedAt = 0;
        deathOrRespawnAt = 0;
        lastDiamondMinedAt = 0;
    }
}
