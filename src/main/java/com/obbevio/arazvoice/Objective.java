package com.obbevio.arazvoice;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ThreadLocalRandom;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A goal Araz secretly pursues for a while. Once a goal is achieved, a new one
 * is chosen and the achievement is kept as a memory note ("you achieved your aim").
 *
 * NAME - learned from explicit statements such as "my name is X". A name
 * suggested by the model is accepted only if it really appears in the speech.
 * A stored name that fails validation is erased together with its traces
 * (memories, summary, earlier replies).
 *
 * BED - completed by the model's bed observation while it is the current aim.
 *
 * TORCH - progresses for every dark minute and resets when a torch observation
 * arrives; it completes after enough dark minutes in a row.
 *
 * ARAZ'S NAME - completed when the player addresses Araz by his name.
 */
public final class Objective {

    private Objective() {
    }

    public static final String PLAYER_NAME = "isim";
    public static final String BED = "yatak";
    public static final String TORCH = "mesale";
    public static final String ARAZ_NAME = "adi";

    private static final Map<String, String> DESCRIPTIONS = Map.of(
            PLAYER_NAME, "learn their name (steer toward it slyly; do not simply ask every time)",
            BED, "find out where they sleep",
            TORCH, "make them stop lighting torches (their light spoils your watching)",
            ARAZ_NAME, "make them say your name"
    );

    private static final Map<String, String> COMPLETION_MEMORIES = Map.of(
            PLAYER_NAME, "you achieved your aim: they told you their name",
            BED, "you achieved your aim: you found out where they sleep",
            TORCH, "you achieved your aim: they stopped lighting torches in the dark",
            ARAZ_NAME, "you achieved your aim: they said your name"
    );

    private static final List<String> REPEATABLE = List.of(TORCH, ARAZ_NAME);
    private static final int TORCHLESS_MINUTES = 10;

    /** Lookahead: the matched word must end the sentence or clause. */
    private static final String SENTENCE_END = "(?=\\s*$|\\s*[.,!?…;:])";

    /** Validates the stored name and makes sure a valid goal is set. */
    public static void begin() {
        synchronized (Memory.class) {
            Memory.MemoryData data = Memory.data();
            if (data.playerName != null && cleanName(data.playerName, Locale.ROOT) == null) {
                eraseWrongName(data);
            }
            if (data.goal == null || !DESCRIPTIONS.containsKey(data.goal)
                    || (PLAYER_NAME.equals(data.goal) && data.playerName != null)) {
                pickNew(data);
            }
        }
    }

    /**
     * The stored name turned out to be invalid. It is removed together with
     * the memories and summary entries mentioning it, and stripped from Araz's
     * earlier replies so the same mistake does not keep coming back.
     */
    private static void eraseWrongName(Memory.MemoryData data) {
        String bad = data.playerName;
        ArazVoice.LOGGER.info("The name in memory was deemed invalid and erased: {}", bad);
        data.playerName = null;
        data.completed.remove(PLAYER_NAME);

        // Lookarounds on letters and combining marks stand in for \b, so a name is only matched as
        // a whole word even in scripts where \b fails. Pattern.quote keeps any punctuation in the
        // name literal.
        Pattern wordPattern = Pattern.compile("(?<![\\p{L}\\p{M}])"
                + Pattern.quote(bad) + "(?![\\p{L}\\p{M}])", Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
        data.memories.removeIf(m -> wordPattern.matcher(m.text()).find());
        data.summary.removeIf(m -> wordPattern.matcher(m.text()).find());

        // Also strip the name from Araz's earlier replies so the same word does not come back from there.
        for (int i = 0; i < data.conversation.size(); i++) {
            GroqClient.ChatMessage m = data.conversation.get(i);
            if (!"assistant".equals(m.role())) continue;
            try {
                JsonObject json = JsonParser.parseString(m.content()).getAsJsonObject();
                if (!json.has("say") || !json.get("say").isJsonPrimitive()) continue;
                String previous = json.get("say").getAsString();
                // Only a direct address at the start or end of a reply is stripped. A mention
                // inside the sentence stays, because stripAddress leaves such text unchanged.
                String updated = stripAddress(previous, bad, Locale.ROOT);
                if (updated.equals(previous)) continue;
                json.addProperty("say", updated);
                // The message is replaced with a new one rather than edited in place. Other fields
                // of the JSON, like unknown keys, survive because only "say" is overwritten.
                data.conversation.set(i, new GroqClient.ChatMessage("assistant", json.toString()));
            } catch (RuntimeException ignored) {
                // Not JSON or not in the expected form; the old context is left as it is.
            }
        }
        Memory.markChanged();
    }

    private static void pickNew(Memory.MemoryData data) {
        List<String> candidates = new ArrayList<>();
        for (String goal : List.of(PLAYER_NAME, BED, TORCH, ARAZ_NAME)) {
            if (data.completed.contains(goal)) continue;
            if (PLAYER_NAME.equals(goal) && data.playerName != null) continue;
            candidates.add(goal);
        }
        if (candidates.isEmpty()) {
            // All goals have been completed once; now a repeatable one is enough for him.
            candidates.addAll(REPEATABLE);
            // The goal that was just completed is removed so the same repeatable goal is not
            // chosen twice in a row. REPEATABLE has two entries, so at least one candidate always
            // remains.
            candidates.remove(data.goal);
        }
        data.goal = candidates.get(ThreadLocalRandom.current().nextInt(candidates.size()));
        data.goalProgress = 0;
        Memory.markChanged();
        ArazVoice.LOGGER.info("Araz's new aim: {}", data.goal);
    }

    private static void complete(Memory.MemoryData data, String extra) {
        // The memory text is built before pickNew runs, because pickNew overwrites data.goal.
        String memory = COMPLETION_MEMORIES.get(data.goal) + (extra == null ? "" : " (" + extra + ")");
        if (!data.completed.contains(data.goal)) {
            data.completed.add(data.goal);
        }
        ArazVoice.LOGGER.info("Araz achieved his aim: {}", data.goal);
        // The new goal is picked before the memory is added, so the memory is stored while the
        // next aim is already in place.
        pickNew(data);
        Memory.addMemory(memory);
    }

    /** From the transcript only one thing is detected here: whether Araz is addressed by his name. */
    public static void speech(String transcript) {
        if (!SpeechAnalysis.analyze(transcript).addressedByName()) return;
        synchronized (Memory.class) {
            Memory.MemoryData data = Memory.data();
            if (ARAZ_NAME.equals(data.goal)) {
                complete(data, null);
            }
        }
    }

    /**
     * Name detection: a name suggested by the model is accepted ONLY IF that word
     * really appears in the speech; otherwise the name patterns are tried.
     */
    public static void learnName(String speech, String modelName, Locale creatorLocale) {
        if (speech == null) return;
        String name = null;
        if (modelName != null && !modelName.isBlank()) {
            String cleaned = cleanName(modelName, creatorLocale);
            if (cleaned != null && appearsInSpeech(speech, cleaned)) {
                name = cleaned;
            } else {
                ArazVoice.LOGGER.info("The name suggested by the model was rejected: {}", modelName);
            }
        }
        if (name == null) {
            name = findName(speech, creatorLocale);
        }
        if (name == null) return;

        synchronized (Memory.class) {
            Memory.MemoryData data = Memory.data();
            // changed is computed before playerName is overwritten. Repeating the same name is
            // then not stored as a new memory, unless it completes the goal.
            boolean changed = !name.equals(data.playerName);
            data.playerName = name;
            // The name is stored even when nothing else changes. A different later statement
            // replaces the earlier name.
            Memory.markChanged();
            if (PLAYER_NAME.equals(data.goal)) {
                complete(data, name);
            } else if (changed) {
                Memory.addMemory("they told you their name: " + name);
            }
        }
    }

    public static String playerName() {
        synchronized (Memory.class) {
            return Memory.data().playerName;
        }
    }

    /** Observations of the model: only the ones belonging to the current goal count. */
    public static void observation(String observation) {
        synchronized (Memory.class) {
            Memory.MemoryData data = Memory.data();
            if (BED.equals(observation) && BED.equals(data.goal)) {
                complete(data, null);
            } else if (TORCH.equals(observation) && TORCH.equals(data.goal) && data.goalProgress != 0) {
                data.goalProgress = 0;
                Memory.markChanged();
            }
        }
    }

    /**
     * Called once a minute. Only dark minutes count toward the torch goal;
     * enough of them completes it.
     */
    public static void onMinute(boolean itIsDark) {
        if (!itIsDark) return;
        synchronized (Memory.class) {
            Memory.MemoryData data = Memory.data();
            if (!TORCH.equals(data.goal)) return;

            // Progress counts only dark minutes, and any torch observation resets it. For example,
            // 9 dark minutes, then a torch, then 10 more dark minutes completes the goal, and the
            // first 9 are lost.
            data.goalProgress++;
            Memory.markChanged();
            if (data.goalProgress >= TORCHLESS_MINUTES) {
                complete(data, null);
            }
        }
    }

    /** A short line added to Araz's prompt. */
    public static String line() {
        synchronized (Memory.class) {
            String goal = Memory.data().goal;
            if (goal == null || !DESCRIPTIONS.containsKey(goal)) return "";
            return "Your current aim: " + DESCRIPTIONS.get(goal) + ".";
        }
    }

    /**
     * Removes the player's name where Araz uses it as a direct address at the
     * start or end of a line; returns the original text if no letters would remain.
     */
    public static String stripAddress(String text, String playerName, Locale creatorLocale) {
        if (text == null || playerName == null || playerName.isBlank()) return text;
        String name = Pattern.quote(playerName);
        int flags = Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE;
        // At the end: "Go away, Steve."
        String cleaned = Pattern.compile("\\s*[,،、]\\s*" + name + "\\s*([.!?…。！？]*)\\s*$", flags)
                .matcher(text)
                .replaceFirst("$1");
        // At the beginning: "Steve, yes, I will go."
        Matcher leading = Pattern.compile("^\\s*" + name + "\\s*[,،、!！]\\s*(.+)$",
                flags | Pattern.DOTALL).matcher(cleaned);
        // The rest of the line is capitalized because it now starts the sentence.
        if (leading.matches()) cleaned = SpeechAnalysis.capitalizeFirst(leading.group(1), creatorLocale);
        // The original text is returned when the result would hold no letters, for example
        // "Steve!" alone, so a reply is never reduced to punctuation.
        return cleaned.codePoints().anyMatch(Character::isLetter) ? cleaned.strip() : text;
    }

    public static boolean mentionsName(String text, String playerName) {
        return text != null
                && playerName != null
                && !playerName.isBlank()
                && Pattern.compile("(?<![\\p{L}\\p{M}])"
                + Pattern.quote(playerName) + "(?![\\p{L}\\p{M}])",
                Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE).matcher(text).find();
    }

    // ---- Name recognition ----

    /** Explicit name statements per language; group 1 holds the name. */
    private static final Pattern[] NAME_PATTERNS = {
            // Turkish
            pattern("^(?:benim\\s+)?ad[ıi]m\\s+(\\p{L}+)"),
            pattern("\\bbenim\\s+ad[ıi]m\\s+(\\p{L}+)"),
            pattern("\\bismim\\s+(\\p{L}+)"),
            pattern("^(\\p{L}+)\\s+(?:benim\\s+)?(?:ad[ıi]m|ismim)\\s*[.!]*$"),
            pattern("\\bbana\\s+(\\p{L}+)\\s+(?:de|diye\\s+seslen|diye\\s+hitap\\s+et|diyebilirsin)" + SENTENCE_END),
            // English
            pattern("\\bmy\\s+name\\s+is\\s+(\\p{L}+)"),
            pattern("\\bmy\\s+name['’]s\\s+(\\p{L}+)"),
            pattern("\\bi\\s+am\\s+called\\s+(\\p{L}+)"),
            pattern("\\bcall\\s+me\\s+(\\p{L}+)" + SENTENCE_END),
            // German
            pattern("\\bich\\s+hei(?:ß|ss)e\\s+(\\p{L}+)"),
            pattern("\\bmein\\s+name\\s+ist\\s+(\\p{L}+)"),
            pattern("\\bnenn\\s+mich\\s+(\\p{L}+)" + SENTENCE_END),
            // Spanish
            pattern("\\bme\\s+llamo\\s+(\\p{L}+)"),
            pattern("\\bmi\\s+nombre\\s+es\\s+(\\p{L}+)"),
            pattern("\\bllámame\\s+(\\p{L}+)" + SENTENCE_END),
            // French
            pattern("\\bje\\s+m['’]\\s?appelle\\s+(\\p{L}+)"),
            pattern("\\bmon\\s+nom\\s+est\\s+(\\p{L}+)"),
            pattern("\\bappelle[- ]moi\\s+(\\p{L}+)" + SENTENCE_END),
            // Italian
            pattern("\\bmi\\s+chiamo\\s+(\\p{L}+)"),
            pattern("\\bil\\s+mio\\s+nome\\s+[èe]\\s+(\\p{L}+)"),
            pattern("\\bchiamami\\s+(\\p{L}+)" + SENTENCE_END),
            // Polish
            pattern("\\bnazywam\\s+si[ęe]\\s+(\\p{L}+)"),
            pattern("\\bmam\\s+na\\s+imi[ęe]\\s+(\\p{L}+)"),
            pattern("\\bmów\\s+mi\\s+(\\p{L}+)" + SENTENCE_END),
            // Portuguese
            pattern("\\bmeu\\s+nome\\s+[ée]\\s+(\\p{L}+)"),
            pattern("\\bme\\s+chamo\\s+(\\p{L}+)"),
            pattern("\\bme\\s+chame\\s+de\\s+(\\p{L}+)" + SENTENCE_END),
            // Russian
            pattern("меня\\s+зовут\\s+(\\p{L}+)"),
            pattern("моё\\s+имя\\s+(\\p{L}+)"),
            pattern("мое\\s+имя\\s+(\\p{L}+)"),
            pattern("зови\\s+меня\\s+(\\p{L}+)" + SENTENCE_END),
            // Chinese
            pattern("我叫(\\p{L}{1,4})(?!\\p{L})"),
            pattern("我的名字是(\\p{L}{1,4})(?!\\p{L})"),
            // Japanese
            pattern("名前は(\\p{L}{1,8}?)(?:です|だ|$)"),
            // Korean
            pattern("(?:제|내)\\s*이름은\\s*(\\p{L}+?)(?:이야|야|입니다|이에요|예요|$)")
    };

    /**
     * Words never accepted as names: commands, pronouns, question words,
     * refusals and common speech.
     */
    private static final Set<String> NOT_NAMES = Set.of(
            // Turkish
            "vur", "de", "deme", "dedim", "demedim", "diyorum", "değil", "degil", "yok", "gizli", "ne", "neden", "nasıl", "kim",
            "sen", "ben", "biz", "siz", "o", "bu", "şu", "bir", "ve", "ile", "ama", "adım", "adim", "ismim", "daha", "at",
            "atmak", "gel", "git", "öl", "öldür", "sus", "dur", "bak", "aç", "kaç", "koş", "hazır", "hazırım", "tamam",
            "evet", "hayır", "yani", "gibi", "için", "çok", "hiç", "kimse", "önemli", "önemsiz", "söylemem",
            "söylemeyeceğim", "hiçbir", "nedir", "mi", "mı", "mu", "mü", "lan", "ya", "be", "abi", "kanka", "kardeş", "dostum", "efendim", "araz",
            "sana", "bana", "seni", "beni", "benim", "senin", "şey", "burada", "orada", "geliyorum", "gidiyorum", "yiyelim", "beraber", "birlikte", "biftek",
            "oyuncu",
            // English
            "not", "none", "nothing", "secret", "nobody", "no", "yes", "a",
            "an", "the", "is", "it", "what", "who", "why", "you", "your", "me", "my", "i",
            "just", "really", "never", "later", "back", "maybe", "crazy", "whatever",
            "unknown", "important", "so", "too", "hungry", "tired", "ready", "here",
            "there", "now", "dead", "going", "coming", "gonna", "that", "this", "if",
            "when", "please", "again", "anything", "something", "player",
            // German
            "nicht", "nein", "ja", "egal",
            // Spanish
            "nada", "nadie", "nunca",
            // French
            "pas", "non", "rien", "personne",
            // Italian
            "niente", "nessuno",
            // Polish
            "nie", "nic",
            // Portuguese
            "não", "ninguém",
            // Russian
            "не", "нет", "никто", "ничего"
    );

    /**
     * UNICODE_CHARACTER_CLASS makes \b, \s and \p{L} Unicode-aware, so the patterns also work on
     * non-Latin scripts.
     */
    private static Pattern pattern(String regex) {
        return Pattern.compile(regex,
                Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE | Pattern.UNICODE_CHARACTER_CLASS);
    }

    /** Direct name statements; returns null if no such definitive statement is found. */
    static String findName(String input, Locale creatorLocale) {
        String text = input.strip();
        // Patterns are tried in order and the first one yielding a valid name wins. A match
        // rejected by cleanName falls through to the next pattern.
        for (Pattern pattern : NAME_PATTERNS) {
            Matcher matcher = pattern.matcher(text);
            if (matcher.find()) {
                String cleaned = cleanName(matcher.group(1), creatorLocale);
                if (cleaned != null) return cleaned;
            }
        }
        return null;
    }

    /**
     * Validates a name candidate (at most two words of letters, not a common word,
     * at most 20 letters) and capitalizes it; returns null if it does not look like a name.
     */
    static String cleanName(String raw, Locale creatorLocale) {
        if (raw == null) return null;
        // Leading and trailing punctuation, symbols and spaces are trimmed, so "Steve!" becomes
        // "Steve". The literal "null" is rejected because a model may return it as text.
        String name = raw.strip().replaceAll("^[\\p{P}\\p{S}\\s]+|[\\p{P}\\p{S}\\s]+$", "");
        if (name.isEmpty() || "null".equalsIgnoreCase(name)) return null;

        String[] parts = name.split("\\s+");
        // At most two words are allowed. "Mary Ann" passes, and three words return null.
        if (parts.length > 2) return null;

        int letters = 0;
        StringBuilder result = new StringBuilder();
        for (String part : parts) {
            // A single apostrophe or hyphen is allowed inside a word, as in "O'Neil" or
            // "Jean-Luc". Digits or other characters reject the whole name.
            if (!part.matches("[\\p{L}\\p{M}]+(?:['’-][\\p{L}\\p{M}]+)?")) return null;
            String lower = part.toLowerCase(Locale.ROOT).replace("\u0307", "");
            if (NOT_NAMES.contains(lower) || NOT_NAMES.contains(part.toLowerCase(creatorLocale))) return null;
            boolean unspaced = part.codePoints().anyMatch(cp -> {
                Character.UnicodeScript script = Character.UnicodeScript.of(cp);
                return script == Character.UnicodeScript.HAN
                        || script == Character.UnicodeScript.HIRAGANA
                        || script == Character.UnicodeScript.KATAKANA
                        || script == Character.UnicodeScript.HANGUL;
            });
            // Single-letter words are rejected except in Han, kana or Hangul, where one character
            // can be a whole name.
            if (!unspaced && part.codePointCount(0, part.length()) < 2) return null;
            letters += part.codePointCount(0, part.length());
            if (result.length() > 0) result.append(' ');
            result.append(SpeechAnalysis.capitalizeFirst(part, creatorLocale));
        }
        // The 20-letter limit counts code points across both words, not including the joining
        // space.
        return letters <= 20 ? result.toString() : null;
    }

    /**
     * Whether the name appears in the normalized speech preceded by a space
     * (anywhere for scripts written without spaces) - to avoid matches inside words.
     */
    private static boolean appearsInSpeech(String speech, String name) {
        String normalSpeech = SpeechAnalysis.normal(speech);
        String normalName = SpeechAnalysis.normal(name).strip();
        if (normalName.isEmpty()) return false;
        boolean unspaced = normalName.codePoints().anyMatch(cp -> {
            Character.UnicodeScript script = Character.UnicodeScript.of(cp);
            return script == Character.UnicodeScript.HAN
                    || script == Character.UnicodeScript.HIRAGANA
                    || script == Character.UnicodeScript.KATAKANA
                    || script == Character.UnicodeScript.HANGUL;
        });
        // Prefixing a space means a word in spaced scripts must start a word in the speech. A name
        // at the very start only matches if SpeechAnalysis.normal adds a leading space. Scripts
        // without spaces fall back to a plain substring check.
        return unspaced ? normalSpeech.contains(normalName) : normalSpeech.contains(" " + normalName);
    }
}
