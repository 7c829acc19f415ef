package com.obbevio.arazvoice;

import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;

/**
 * Replies used when there is no Groq key: either a silence mark over Araz or a
 * short recorded line, matched locally from keywords in the player's words.
 */
final class OfflineReply {
    private OfflineReply() {
    }

    /** Languages with recorded lines; any other language plays the English recording. */
    private static final java.util.Set<String> VOICED_LANGUAGES = java.util.Set.of(
            "tr", "en", "de", "es", "fr", "it", "ja", "ko", "pl", "pt", "ru", "zh");

    /** A recorded line: id used in the subtitle and sound keys, plus English fallback text. */
    private enum Line {
        WATCHING("seni_izliyorum", "I'm watching you."),
        HERE("buradayim", "I'm here."),
        DONT_SLEEP("uyuma", "Don't sleep."),
        SAW_YOU("seni_gordum", "I saw you."),
        NOT_ALONE("yalniz_degilsin", "You're not alone."),
        LEARNING("seni_ogreniyorum", "I'm learning you."),
        WHERE_ARE_YOU("neredesin", "Where are you?"),
        DONT_GO("gitme", "Don't go.");

        final String id;
        final String english;

        Line(String id, String english) {
            this.id = id;
            this.english = english;
        }
    }

    /** Telling Araz to leave or saying goodbye. */
    private static final List<Pattern> LEAVE = List.of(words(
            "leave", "go away", "stop", "get lost", "bye", "goodbye", "leave me alone",
            "git", "gidiyorum", "defol", "bırak*", "birak*", "rahat bırak*", "hoşça kal",
            "güle güle", "geh weg", "hau ab", "verschwinde", "lass mich", "tschüss",
            "vete", "déjame", "dejame", "adiós", "adios", "va-t'en", "va t'en",
            "laisse-moi", "laisse moi", "arrête", "au revoir", "vattene", "lasciami",
            "basta", "vai embora", "me deixa", "tchau", "odejdź", "idź sobie",
            "zostaw mnie", "уходи", "отстань", "оставь меня", "消えろ", "離れて",
            "やめて", "走开", "滚", "别管我", "꺼져", "저리 가"));

    /** Talking about sleep. */
    private static final List<Pattern> SLEEP = List.of(words(
            "sleep*", "bed", "uyu*", "schlaf*", "dorm*", "duerm*", "spać", "śpię",
            "спать", "сплю", "寝", "眠", "睡", "잠", "자야"));

    /** Asking who or what Araz is. */
    private static final List<Pattern> IDENTITY = List.of(words(
            "who are you", "what are you", "kimsin", "nesin", "necisin", "sen nesin",
            "sen kimsin", "wer bist du", "was bist du", "quién eres", "quien eres",
            "qué eres", "que eres", "qui es-tu", "qui es tu", "t'es qui", "chi sei",
            "cosa sei", "quem é você", "quem e voce", "o que é você", "kim jesteś",
            "czym jesteś", "кто ты", "что ты такое", "誰", "何者", "你是谁", "你是什么", "누구"));

    /** Asking about being watched or followed. */
    private static final List<Pattern> WATCHING = List.of(words(
            "how long", "watching", "watch*", "stalk*", "following me",
            "ne zamandır", "ne zamandir", "izli*", "izle*", "takip*",
            "wie lange", "beobacht*", "cuánto tiempo", "cuanto tiempo", "observ*",
            "depuis quand", "da quanto", "há quanto", "ha quanto", "vigi*",
            "jak długo", "obserwuj*", "следишь", "как долго", "見て", "看着", "在看",
            "보고 있"));

    /** Asking where Araz is. */
    private static final List<Pattern> WHERE = List.of(words(
            "where", "nere*", "wo bist", "wo bist du", "dónde", "donde", "où", "dove",
            "onde", "gdzie", "где", "どこ", "哪", "어디"));

    /** Greetings and Araz's name; "araz*" also covers suffixed forms of the name. */
    private static final List<Pattern> GREETING = List.of(words(
            "hello", "hi", "hey", "araz*", "merhaba", "selam*", "hallo", "hola",
            "bonjour", "salut", "ciao", "olá", "ola", "oi", "cześć", "hej", "привет",
            "араз*", "こんにちは", "アラズ", "你好", "阿拉兹", "안녕", "아라즈"));

    /** Lines for speech heard on the open microphone. */
    private static final Line[] HEARD = {Line.HERE, Line.SAW_YOU, Line.WATCHING, Line.NOT_ALONE};
    /** Lines for typed messages that match no keyword group. */
    private static final Line[] OTHER = {Line.WATCHING, Line.SAW_YOU, Line.LEARNING};

    /** Chance that an unmatched typed message only gets the silence mark. */
    private static final double SILENCE_CHANCE = 0.4;

    /** Minimum time between replies to heard speech. */
    static final long HEARD_COOLDOWN = 45_000L;

    private static long lastHeard;

    /**
     * Matches the groups in a fixed order and the first hit wins, so a message that both says
     * goodbye and mentions sleep gets "Don't go." Only unmatched text can fall to silence, in 40%
     * of cases.
     */
    static void typed(Minecraft mc, String text) {
        // Null text is treated as empty, which matches no group and so goes to the random silence
        // or OTHER branch.
        String n = SpeechAnalysis.normal(text == null ? "" : text);
        RandomSource r = RandomSource.create();
        Line line;
        if (matches(n, LEAVE)) {
            line = Line.DONT_GO;
        } else if (matches(n, SLEEP)) {
            line = Line.DONT_SLEEP;
        } else if (matches(n, IDENTITY)) {
            line = Line.LEARNING;
        } else if (matches(n, WATCHING)) {
            line = Line.WATCHING;
        } else if (matches(n, WHERE)) {
            // A question about where Araz is gets one of its two lines with equal odds.
            line = r.nextBoolean() ? Line.HERE : Line.WHERE_ARE_YOU;
        } else if (matches(n, GREETING)) {
            line = Line.HERE;
        } else if (r.nextDouble() < SILENCE_CHANCE) {
            line = null;
        } else {
            line = OTHER[r.nextInt(OTHER.length)];
        }
        if (line == null) {
            ArazBrain.showSilenceMark(mc);
        } else {
            play(mc, line);
        }
        // The key hint is offered after every reply, silence included, but shows at most once
        // until forget().
        hintOnce();
    }

    /** Speech was heard without a key. Plays a line unless still on cooldown;
     * returns whether a line was played. */
    static boolean heard(Minecraft mc) {
        // Wall-clock time, so moving the system clock back can stretch the cooldown. lastHeard
        // starts at 0, so the first call always plays.
        long now = System.currentTimeMillis();
        if (now - lastHeard < HEARD_COOLDOWN) {
            return false;
        }
        // The cooldown is stamped before play(), so a call that returns early with no player still
        // counts as a reply.
        lastHeard = now;
        play(mc, HEARD[RandomSource.create().nextInt(HEARD.length)]);
        hintOnce();
        return true;
    }

    /**
     * Resets the cooldown and hint so a new session behaves like the first.
     */
    static void forget() {
        lastHeard = 0L;
        hintShown = false;
    }

    private static boolean hintShown;

    /** Shows the key hint only the first time. */
    private static void hintOnce() {
        if (!hintShown) {
            hintShown = true;
            ArazVoice.announce(Component.translatable("araz_voice.anahtar_ipucu"));
        }
    }

    /** Prints the line in chat and, if spoken replies are on, plays its recording at
     * the nearest Araz (or at the player when none is near). */
    private static void play(Minecraft mc, Line line) {
        if (mc.player == null) {
            return;
        }
        String subtitleKey = "subtitles.araz.replik." + line.id;
        Component text = Component.translatable(subtitleKey);
        // A translatable component whose key is missing renders as the key itself, so this falls
        // back to the English text.
        if (text.getString().equals(subtitleKey)) {
            text = Component.literal(line.english);
        }
        Compat.printToChat(mc, Component.literal("Araz: ").withStyle(ChatFormatting.DARK_PURPLE)
                .append(text.copy().withStyle(ChatFormatting.GRAY, ChatFormatting.ITALIC)));
        // Keep the open microphone from picking the line up as speech.
        OpenMic.muteFor(3_000L);
        if (!Settings.get().spokenReply) {
            return;
        }
        String language = ArazBrain.languageCode(mc);
        if (!VOICED_LANGUAGES.contains(language)) {
            language = "en"; // no recording in this language: use the English one
        }
        // The sound id has the form "araz:replik.<language>.<line id>", for example
        // "araz:replik.en.uyuma".
        Identifier id = Identifier.fromNamespaceAndPath("araz", "replik." + language + "." + line.id);
        // Sounds come from the nearest Araz within 48 blocks; otherwise they play at the player's
        // eye height.
        Entity araz = ArazBrain.nearestAraz(mc, 48.0);
        double x = araz != null ? araz.getX() : mc.player.getX();
        double y = araz != null ? araz.getEyeY() : mc.player.getEyeY();
        double z = araz != null ? araz.getZ() : mc.player.getZ();
        mc.getSoundManager().play(new SimpleSoundInstance(
                SoundEvent.createVariableRangeEvent(id),
                SoundSource.HOSTILE, 1.0f, 1.0f, RandomSource.create(), x, y, z));
    }

    private static boolean matches(String normal, List<Pattern> patterns) {
        for (Pattern p : patterns) {
            if (p.matcher(normal).find()) {
                return true;
            }
        }
        return false;
    }

    /** Builds keyword patterns. A trailing '*' makes the keyword a word prefix;
     * otherwise it must stand as a whole word. */
    private static Pattern[] words(String... keywords) {
        Pattern[] out = new Pattern[keywords.length];
        for (int i = 0; i < keywords.length; i++) {
            // Lowercased with Locale.ROOT, so in a Turkish locale "I" does not become a dotless i.
            // The text is then normalised like the player's input, so both sides compare in the
            // same form.
            String k = keywords[i].toLowerCase(Locale.ROOT);
            boolean prefix = k.endsWith("*");
            if (prefix) {
                k = k.substring(0, k.length() - 1);
            }
            k = SpeechAnalysis.normal(k).strip();
            String quoted = Pattern.quote(k);
            // CJK text has no spaces between words, so those keywords match anywhere.
            out[i] = k.codePoints().anyMatch(OfflineReply::isCjk)
                    ? Pattern.compile(quoted)
                    : Pattern.compile(
                            "(?<!\\p{L})" + quoted + (prefix ? "" : "(?!\\p{L})"));
        }
        return out;
    }

    /** Han, Hiragana, Katakana or Hangul. */
    private static boolean isCjk(int c) {
        Character.UnicodeScript s = Character.UnicodeScript.of(c);
        return s == Character.UnicodeScript.HAN
                || s == Character.UnicodeScript.HIRAGANA
                || s == Character.UnicodeScript.KATAKANA
                || s == Character.UnicodeScript.HANGUL;
    }
}
