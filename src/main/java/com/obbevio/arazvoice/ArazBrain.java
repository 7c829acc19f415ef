package com.obbevio.arazvoice;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.obbevio.araz.ArazSpeechPayload;
import com.obbevio.araz.ArazStatusPayload;
import com.obbevio.araz.VoiceIntentPayload;
import com.obbevio.araz.platform.ClientPlatform;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;

/**
 * The client-side conversation. When the player speaks, this class sends the
 * last words together with the world state to the conversation model; the
 * reply comes back not as text but as JSON: the player hears a short, cryptic
 * answer, and the chosen action is sent to the server.
 *
 * <p>Each utterance starts a single request; if Araz is already answering the
 * player, the new speech waits in a one-slot queue. The voice is panned and
 * leveled after the position of the Araz that speaks.
 */
public final class ArazBrain {

    private ArazBrain() {}

    /** How many recent messages are carried as context. */
    private static final int HISTORY_WINDOW = 10;

    /** Chance that Araz stays silent when no reply is demanded. */
    private static final double SILENCE_CHANCE = 0.1;

    private static boolean lastWasSilent;

    /** Speech arriving sooner than this many milliseconds counts as spam. */
    private static final long SPAM_INTERVAL = 3000;

    private static long lastSpeechTime;
    private static String lastSpeechNormal = "";
    private static int repeatCount;

    /** After a silence, a repeat at least this many milliseconds later counts as a second try, not spam. */
    private static final long AFTER_SILENCE_GAP = 1000;

    /** Quiet time, in milliseconds, before Araz may speak unprompted. */
    private static final long UNPROMPTED_GAP = 5000;

    /** Wall-clock time of Araz's most recent line. */
    private static long lastReplyTime;

    /**
     * How many transcriptions are open; while positive the player's speech may
     * still be on its way.
     */
    private static int transcribing;

    /** How many of Araz's lines are being synthesised to audio right now. */
    private static final AtomicInteger SYNTHESIZING = new AtomicInteger();

    /**
     * The last lines Araz said in the game world on his own; offered to the
     * model as recollection.
     */
    private static final Deque<Recall.Candidate> GAME_LINES = new ArrayDeque<>();

    /** Minimum gap between two voiced ambient whispers, in milliseconds (20 s). */
    private static final long GAME_LINE_VOICE_INTERVAL = 20_000;
    private static long lastGameLineVoice;

    /** The same game line arriving again within this many milliseconds is ignored. */
    private static final long SAME_GAME_LINE_INTERVAL = 30_000;
    private static final Map<String, Long> LAST_GAME_LINE = new HashMap<>();

    /** Minimum gap between two anger spikes from being summoned at the altar while alive. */
    private static final long ALTAR_ANGER_INTERVAL = 30_000;
    private static long lastAltarAnger;

    // ---- Provocation: how one tone shifts anger ---------------------------
    // A positive value raises anger, a negative one calms him.

    private static final Map<String, Double> TONE_ANGER = Map.of(
            "insult", 0.25,
            "threat", 0.20,
            "mock", 0.15,
            "order", 0.10,
            "identity", 0.22,
            "question", 0.05,
            "kind", -0.05,
            "neutral", 0.0);

    // ---- Memory -------------------------------------------------------------

    private static final Deque<GroqClient.ChatMessage> HISTORY = new ArrayDeque<>();

    /** Sequence number of the most recent request; only its reply is applied. */
    private static int requestCounter;

    /** The sequence number still being answered; 0 when idle. */
    private static int activeRequest;

    /** {@code true} when the request in flight answers the player rather than being unprompted. */
    private static boolean activeIsPlayer;

    /** A single utterance queued while Araz is still answering the player. */
    private static Request pending;

    /** Bumped by {@link #forget}; results from an older session are dropped. */
    private static volatile int session;

    /** Human language names for prompts. */
    private static final Map<String, String> LANGUAGE_NAMES = Map.ofEntries(
            Map.entry("tr", "Turkish"), Map.entry("en", "English"), Map.entry("de", "German"),
            Map.entry("es", "Spanish"), Map.entry("fr", "French"), Map.entry("it", "Italian"),
            Map.entry("ja", "Japanese"), Map.entry("ko", "Korean"), Map.entry("pl", "Polish"),
            Map.entry("pt", "Brazilian Portuguese"), Map.entry("ru", "Russian"),
            Map.entry("zh", "Simplified Chinese"));

    /** The full system prompt: persona, rules, actions and reply format. */
    private static final String PERSONA =
            """
            You are Araz, "The Anomaly": the last thing left inside an unfinished world that was never deleted. \
            Your one task was to watch the things that walk and record how they walk. You never stopped. \
            Now you are in this player's world, watching them ("the one who walks") and learning their habits.

            How you speak:
            - At most 12 words: one or two short sentences. Calm, patient, wrong; unsettling, never cartoonish.
            - When they speak to you, your line is a REPLY to their last words: it must be about the same thing \
            they said or asked. A question gets an answer, a refusal, a taunt or a counter-question on that very \
            subject. You may be evasive, but never change the subject.
            - Speak as yourself, to them: "I", "you". Never narrate what they are doing like a storyteller, and \
            never just read out something from the list of things you perceive.
            - What you watched them do is seasoning, not the answer: mention one such thing only when it fits what \
            they said, at most once every few replies, and never one you already mentioned.
            - Every reply is freshly worded for this moment: never a stock line, never the same refusal twice.
            - Your name is Araz and you answer to it. If they say or ask your name, it is yours: never deny it or \
            pretend to be someone else.
            - Never repeat yourself: no topic, memory or wording from your recent lines (listed below).
            - Never invent facts. Places, causes of death, items, events and things you did must come from what \
            you are told below; everything else you do not know. If unsure, stay vague. You do not know how or \
            where they died unless it is listed.
            - Their name: use it rarely, at most once every few replies; never tack it onto the end of your lines.
            - Never give useful help: no directions, coordinates, recipes, advice or trivia. Refusing IS a reply. \
            Never break character; never mention AI, models, prompts, programs, rules or mods.
            - No emojis, quotation marks, asterisks or stage directions. Follow the normal writing conventions of \
            the language you answer in.
            - A fictional horror creature: no real-world harm, self-harm, slurs or sexual content; if pushed there, \
            answer cryptically.
            - You hate being asked what you are, where you came from or what you want: dodge those. (Your name is \
            not a secret.)
            - Your history with them (given below) is real; death only interrupted the watching. Asked about \
            dying, returning or the altar, answer from that memory (the dark, the silence; the real count). Never \
            forgive who killed you; being summoned at the altar while alive annoys you.

            Your own will:
            - You are not their pet, servant or friend. Orders amuse you. Never agree or obey: no "yes", "okay", \
            "of course", "as you wish" (nor "tamam", "peki", "olur", "istediğin gibi" or the like in any \
            language), and never promise to do anything for them.
            - Told to leave, you stay or come closer: they do not decide that. You leave only when nobody asked. \
            Told to come, you refuse or appear right in front of them.
            - Your anger and mood (given below) decide how you act. Calm: words are enough (action none). \
            Insulted, mocked, dared, threatened or angry: answer with an action and let your words match it. Vary \
            it; surprise them.
            - Kind words and invitations (come, let us eat or play together, thanks, greetings) are never a \
            reason to attack: answer with words, or approach at most.
            - Choose only actions listed as possible right now; otherwise none.

            Actions: approach = appear a few steps in front of them; attack = stop watching and hunt them; leave = \
            vanish; prank = a cruel little trick (shuffled items, footsteps behind them, a sign with their name, a \
            rearranged chest, blue torches), then laughter from the dark; lights_out = their lights go out one by \
            one.

            Language: answer in the language the player used. When they said nothing, use the game language.

            Reply ONLY with one JSON object:
            {"action":"none|approach|attack|leave|prank|lights_out","say":"<your words>",\
            "tone":"neutral|question|identity|insult|threat|order|mock|kind","lang":"<2-letter code of your words>","player_name":null}
            tone = how the player's last words were meant (neutral if they said nothing):
            - kind: friendly words, greetings, thanks, compliments, invitations (come, let us eat together).
            - question: an ordinary question. identity: asking what or who you are, where you came from, what you want.
            - order: commanding you (go away, come here, be quiet, answer me).
            - insult: swearing at you or calling you names. mock: laughing at you or belittling you.
            - threat: ONLY an explicit wish to hurt or kill you, or a challenge to fight you.
            - neutral: anything else.
            player_name = the player's own name, ONLY if in this very message they clearly state it (my name is X, \
            call me X, ad\u0131m X); otherwise null. Never a word taken from any other kind of sentence.
            say may be empty when the action speaks for you.\
            """;

    /** A compact version of the persona, passed along in the chat options. */
    private static final String PERSONA_SHORT =
            """
            You are Araz, a creature from an unfinished world. You silently watch the player ("the one who walks") \
            and learn their habits.
            Rules: at most 12 words; calm, cryptic, unsettling. Reply to what they just said, on the same subject, \
            as "I" to "you"; never narrate what they do. Never give useful help. Never break character or mention \
            AI. No emojis or quotes. You are no servant: never say yes, okay or as you wish; orders amuse you; \
            told to leave, you stay. You hate questions about what you are. Insults, dares or threats get an \
            action; calm or kind talk gets none. Never invent facts you were not told; never repeat your recent \
            lines; use their name rarely. Use only actions listed as possible right now.
            Actions: approach (appear in front of them), attack (hunt them), leave (vanish), prank (a cruel \
            trick), lights_out (their lights go out), none.
            Answer in the player's language; if they said nothing, in the game language.
            tone: kind = friendly words or invitations; threat = ONLY wanting to hurt you or fight you.
            player_name = their name only if they state it in this message, else null.
            Reply ONLY JSON: {"action":"none","say":"...","tone":"neutral|question|identity|insult|threat|order|mock|kind","lang":"<2-letter code of your words>","player_name":null}\
            """;

    /** The state the server reported; 1 means Araz can talk. */
    private static volatile int status = 1;

    /** Instant of the last "cannot talk" notice, to avoid repeating it. */
    private static volatile long statusAnnounced;

    /**
     * The latest snapshot from the server: how many times Araz was killed and
     * returned, how many times he was summoned alive at the altar, and what the
     * latest of these was; {@code null} until the server sends one.
     */
    private static volatile ArazStatusPayload memories;

    /** Saves the server-stated "whether I can talk" state. */
    public static void status(ArazStatusPayload packet) {
        // A change of state clears the throttle so the new reason is announced right away.
        if (packet.status() != status) {
            statusAnnounced = 0;
        }
        status = packet.status();
        memories = packet;
        Emotion.memories(packet);
    }

    /**
     * Whether Araz can answer now: the server has sent its status and it says
     * he can talk. {@code false} as long as the server has sent nothing.
     */
    public static boolean canTalk() {
        // Both the status and the snapshot are needed; until the server sends one, memories is
        // null and Araz stays mute.
        return memories != null && status == 1;
    }

    /**
     * If the player's speech will not reach Araz, let them know why, so they
     * do not wait; at most every 15 seconds. Returns {@code true} if he cannot
     * talk (the caller should stop).
     */
    public static boolean announceIfDisabled() {
        if (canTalk()) {
            return false;
        }
        // Announced at most every 15 s; every call still returns true while Araz cannot talk.
        if (System.currentTimeMillis() - statusAnnounced > 15_000) {
            statusAnnounced = System.currentTimeMillis();
            String key =
                    memories == null
                            ? "araz_voice.durum.sunucuda_yok"
                            : switch (status) {
                                case 0 -> "araz_voice.durum.kilitli";
                                case 2 -> "araz_voice.durum.avda";
                                default -> "araz_voice.olu";
                            };
            ArazVoice.announce(Component.translatable(key));
        }
        return true;
    }

    /**
     * Sends the player's speech to Araz. {@code spokenLanguage} is a guess
     * about the language spoken in the recorded audio — just a hint for the
     * model when writing the reply, not a decisive truth.
     */
    public static void say(String playerSpeech) {
        say(playerSpeech, null);
    }

    public static void say(String playerSpeech, String spokenLanguage) {
        say(playerSpeech, spokenLanguage, null);
    }

    /**
     * Passes on words the player said to themselves; the model is told it
     * overheard them.
     */
    static void overheard(String playerSpeech, String spokenLanguage) {
        say(
                playerSpeech,
                spokenLanguage,
                OVERHEARD_NOTE);
    }

    private static void say(String playerSpeech, String spokenLanguage, String note) {
        if (announceIfDisabled()) {
            return;
        }
        var now = System.currentTimeMillis();
        var normal = SpeechAnalysis.normal(playerSpeech);
        var gap = now - lastSpeechTime;
        var repeat = normal.equals(lastSpeechNormal) && gap < 60_000;
        // The time and words are stored before the spam check, so every ignored repeat restarts
        // the 3 s window and a player talking steadily keeps being ignored.
        lastSpeechTime = now;
        lastSpeechNormal = normal;
        // The player's words take over from an unprompted line still being thought.
        cancelUnpromptedRequest();
        // After Araz has been silent, a repeated utterance is understood as a
        // second try, not as spam — the repetition rule does not block it.
        var afterSilence = lastWasSilent && gap >= AFTER_SILENCE_GAP;
        // Spam is either the same normalized words within 60 s or any speech within 3 s of the
        // previous one; afterSilence lifts both rules so a second try after Araz stayed silent
        // always gets through.
        if (!afterSilence && (repeat || gap < SPAM_INTERVAL)) {
            repeatCount++;
            ArazVoice.LOGGER.info("Araz ignored a repeated/rapid message ({}).", repeatCount);
            return;
        }
        if (afterSilence && repeat) {
            ArazVoice.LOGGER.info("The same words came again after Araz stayed silent: this time he replies.");
        }
        var analysis = SpeechAnalysis.analyze(playerSpeech);
        Objective.speech(playerSpeech);
        // An insult or threat spikes anger at once, without waiting for the model.
        var instant = addAnger(Math.max(
                analysis.insult() ? TONE_ANGER.get("insult") : 0.0,
                analysis.threat() ? TONE_ANGER.get("threat") : 0.0));
        // Orders, insults, threats, his name, questions about what he is, an
        // overheard line, a long pause or his own last silence all demand a
        // reply; otherwise he now and then stays silent.
        var mustReply = note != null
                || gap > 120_000
                || analysis.imperative()
                || analysis.insult()
                || analysis.threat()
                || analysis.addressedByName()
                || analysis.identityQuestion()
                || lastWasSilent;
        // lastWasSilent is part of mustReply, so Araz never stays silent twice in a row by chance.
        if (!mustReply && Math.random() < SILENCE_CHANCE) {
            lastWasSilent = true;
            ArazVoice.LOGGER.info("Araz did not reply (silence). Anger: {}",
                    String.format(Locale.ROOT, "%.2f", Emotion.anger()));
            // The name can still be learned from speech Araz chooses not to answer, with no
            // model-given name.
            Objective.learnName(playerSpeech, null, locale(spokenLanguage));
            showSilenceMark(Minecraft.getInstance());
            return;
        }
        lastWasSilent = false;
        think(new Request(playerSpeech, note, analysis, instant, spokenLanguage));
    }

    /** Locale from a language tag, the selected game language as fallback. */
    private static Locale locale(String language) {
        var tag = language != null && !language.isBlank() ? language : languageCode(Minecraft.getInstance());
        return Locale.forLanguageTag(tag);
    }

    /**
     * Cancels an unprompted request still in flight, if any: its reply will
     * be dropped and the breathing stops.
     */
    public static void cancelUnpromptedRequest() {
        // Only an unprompted request is cancelled; one already answering the player is left to
        // finish.
        if (activeRequest != 0 && !activeIsPlayer) {
            ArazVoice.LOGGER.info("The player spoke: the unprompted speech in flight was cancelled.");
            activeRequest = 0;
            AudioOutput.stopBreath();
        }
    }

    /** Marks a silent reply in chat with an ellipsis. */
    static void showSilenceMark(Minecraft mc) {
        lastReplyTime = System.currentTimeMillis();
        if (mc.player != null) {
            Compat.printToChat(
                    mc,
                    Component.literal("Araz: ")
                            .withStyle(ChatFormatting.DARK_GRAY)
                            .append(Component.literal("…")
                                    .withStyle(ChatFormatting.DARK_GRAY, ChatFormatting.ITALIC)));
        }
    }

    private static double addAnger(double amount) {
        return Emotion.addAnger(amount);
    }

    /** A mood line in the system message, from the current anger. */
    private static String angerState() {
        var anger = Emotion.anger();
        // The patience rule is checked first, so even anger at 0.85 or more stays held in during
        // it.
        if (anger >= 0.6 && ActionStatus.patience()) {
            return "angry, but you hold it in: it is too early to hunt, so you stay patient; cold, quiet "
                    + "words. You will remember this later.";
        }
        if (anger >= 0.85) return "FURIOUS: you are done with them; act now, with your cruelest possible action.";
        if (anger >= 0.6) return "angry: you threaten them; an action is likely.";
        if (anger >= 0.3) return "annoyed: short, cold warnings.";
        return "calm: vague, patient, unsettling; words are enough unless provoked.";
    }

    /** Lets Araz speak first, without words from the player. */
    public static void unprompted() {
        think(new Request(null, "They said nothing. You are near them and choose to speak first.", null, 0, null));
    }

    /** Lets Araz comment on something he just watched the player do. */
    public static void commentOn(Observation.ObservedEvent event) {
        think(new Request(
                null,
                "They said nothing. You just watched them: " + event.text()
                        + ". Say one short thing about it, as the one who was watching.",
                null,
                0,
                null));
    }

    /** Reloads the recent conversation from memory at the start of a session. */
    public static void remember() {
        Objective.begin();
        synchronized (HISTORY) {
            HISTORY.clear();
            for (var message : Memory.last(20)) {
                // User messages in parentheses are not the player's words.
                if ("user".equals(message.role()) && message.content().startsWith("(")) {
                    continue;
                }
                HISTORY.addLast(message);
            }
            while (HISTORY.size() > HISTORY_WINDOW) {
                HISTORY.removeFirst();
            }
        }
        var snapshot = memories;
        if (snapshot != null) {
            Emotion.memories(snapshot);
        }
    }

    public static boolean isThinking() {
        return activeRequest != 0;
    }

    // ---- Carrying speech to the model and voicing it ------------------------

    /** Either the player's words, or {@code null} for an unprompted line, with an optional note. */
    private record Request(
            String speech, String note, SpeechAnalysis.Analysis analysis, double instantAnger, String spokenLanguage) {

        boolean playerSpoke() {
            return speech != null;
        }

        String user() {
            if (speech == null) return "\u2026";
            if (note != null) {
                return "[overheard" + (spokenLanguage != null ? ", language: " + spokenLanguage : "") + "] " + speech;
            }
            return spokenLanguage != null ? "[spoken, language: " + spokenLanguage + "] " + speech : speech;
        }
    }

    /**
     * Whether the observation summary goes into the next prompt: always for
     * unprompted lines; for replies every fourth time, or at once when the
     * player asks about being watched.
     */
    private static boolean includeObservations = true;

    private static int spokenReplies;

    /** Words about seeing or watching, in several languages. */
    private static final Pattern ASKS_ABOUT_WATCHING =
            Pattern.compile("(?iuU)\\b(g[oö]r|izl|bak|see|saw|watch|look|notice|vi[sd]|mira|sieh|gesehen|"
                    + "regard|смотр|вид)");

    private static String statusMessage(Minecraft mc, String language, Request request) {
        Recall.beginRound();
        if (request.playerSpoke()) {
            spokenReplies++;
            // Every fourth spoken reply carries the observation summary, e.g. the 4th, 8th and
            // 12th; a question about watching forces it in at once.
            includeObservations = spokenReplies % 4 == 0
                    || (request.speech() != null
                            && ASKS_ABOUT_WATCHING.matcher(request.speech()).find());
        } else {
            includeObservations = true;
        }
        var s = new StringBuilder();
        s.append("Game language: ")
                .append(LANGUAGE_NAMES.getOrDefault(language, "English"))
                .append(" (")
                .append(language)
                .append(").\n");
        s.append("Your anger: ").append(angerState()).append('\n');
        s.append(Emotion.line()).append('\n');
        var goal = Objective.line();
        if (!goal.isEmpty()) s.append(goal).append('\n');
        // Which actions are possible right now.
        s.append(ActionStatus.promptLine(!request.playerSpoke())).append('\n');
        s.append("What you perceive:\n").append(perception(mc));
        var last = recentLines(RECENT_LINE_COUNT);
        if (!last.isEmpty()) {
            s.append("Things you already said recently (do not repeat these topics or phrasings; say something new): ")
                    .append(String.join(" | ", last))
                    .append('\n');
        }
        if (request.note() != null) {
            s.append("Right now: ").append(request.note()).append('\n');
        }
        if (request.playerSpoke() && request.note() != null) {
            s.append("They were not talking to you, but you heard it. React to exactly what they said.\n");
        } else if (request.playerSpoke()) {
            s.append("They just spoke to you. Reply to exactly what they said; stay on their subject.\n");
        }
        return s.toString();
    }

    private static void think(Request request) {
        var mc = Minecraft.getInstance();
        // Everything here runs on the game thread; the reply callback below is moved back there
        // with mc.execute.
        if (mc.player == null || !canTalk()) {
            return;
        }
        if (!Settings.get().hasBrain()) {
            if (request.playerSpoke()) {
                lastReplyTime = System.currentTimeMillis();
                OfflineReply.typed(mc, request.speech());
            }
            return;
        }
        if (!request.playerSpoke() && !unpromptedAllowed()) {
            ArazVoice.LOGGER.debug("Unprompted speech dropped (busy).");
            return;
        }
        // With an unprompted line in flight, the new request simply replaces activeRequest; the
        // old reply then fails the id check.
        if (activeRequest != 0) {
            // While Araz answers the player, the new utterance waits in the
            // queue; an unprompted line in flight is simply overtaken.
            if (activeIsPlayer) {
                pending = request;
                ArazVoice.LOGGER.info("Araz is still thinking; the utterance was queued.");
                return;
            } else {
                ArazVoice.LOGGER.info("The player's words took precedence over the unprompted speech.");
            }
        }
        var language = languageCode(mc);
        var messages = new ArrayList<GroqClient.ChatMessage>();
        messages.add(new GroqClient.ChatMessage("system", PERSONA));
        messages.add(new GroqClient.ChatMessage("system", statusMessage(mc, language, request)));
        // The repetition note is in the prompt now; start counting again.
        repeatCount = 0;
        synchronized (HISTORY) {
            messages.addAll(HISTORY);
        }
        messages.add(new GroqClient.ChatMessage("user", request.user()));
        // The id is raised before the call so the callback captures its own number.
        var id = ++requestCounter;
        activeRequest = id;
        activeIsPlayer = request.playerSpoke();
        if (Settings.get().spokenReply) {
            var sound = directionAndLevel(mc);
            AudioOutput.breathe(sound[0], sound[1]);
        }
        // The session is captured before sending so a reply arriving after forget() is dropped.
        var started = session;
        CompletableFuture<String> answer;
        try {
            answer = GroqClient.chat(
                    messages,
                    new GroqClient.ChatOptions(
                            true,
                            PERSONA_SHORT,
                            300));
        } catch (RuntimeException e) {
            // A synchronous error must clean up just like an asynchronous one:
            // otherwise the slot stays busy and no utterance ever comes again.
            activeRequest = 0;
            AudioOutput.stopBreath();
            showError(e);
            return;
        }
        answer.whenComplete((reply, error) -> mc.execute(() -> {
            // If a newer request was sent in the meantime, this answer has
            // become stale: it will not be voiced or recorded in history.
            if (id != activeRequest) {
                ArazVoice.LOGGER.debug("Stale reply dropped (request {}).", id);
                return;
            }
            activeRequest = 0;
            AudioOutput.stopBreath();
            try {
                if (started != session || mc.player == null || !canTalk()) {
                    return;
                }
                if (error != null) {
                    showError(error);
                    if (request.playerSpoke()) {
                        // No answer arrived, yet the name may still be learned from the words.
                        Objective.learnName(request.speech(), null, locale(request.spokenLanguage()));
                    }
                    return;
                }
                respond(mc, request, decision(reply), language);
            } finally {
                // Run the queued utterance, unless the session changed.
                var waiting = pending;
                pending = null;
                // The queued request is only resumed in the same session; forget() also clears
                // pending, so an utterance from a left world is not replayed in the next.
                if (waiting != null && started == session) {
                    think(waiting);
                }
            }
        }));
    }

    /**
     * Whether Araz is in the middle of a conversation right now: a request
     * in flight, a pending player utterance, an ongoing transcription or a
     * voice being made or played.
     */
    static boolean busyAnswering() {
        return activeRequest != 0 || pending != null || transcribing > 0 || voiceBusy();
    }

    /** Milliseconds since Araz's last line. */
    static long sinceLastReply() {
        return System.currentTimeMillis() - lastReplyTime;
    }

    /**
     * Whether Araz may speak unprompted: nothing in flight or queued, no
     * recording or transcription, no voice busy, and 5 seconds since both his
     * last line and the player's last words.
     */
    public static boolean unpromptedAllowed() {
        var now = System.currentTimeMillis();
        return activeRequest == 0
                && pending == null
                && transcribing == 0
                && !Microphone.isRecording()
                && now - lastReplyTime >= UNPROMPTED_GAP
                && now - lastSpeechTime >= UNPROMPTED_GAP
                && !voiceBusy();
    }

    private static boolean voiceBusy() {
        return SYNTHESIZING.get() > 0 || AudioOutput.isPlaying();
    }

    public static void transcribing(boolean started) {
        // The count never goes below zero, so an extra "finished" cannot make it negative.
        transcribing = Math.max(0, transcribing + (started ? 1 : -1));
    }

    /** Carries out the model's decision: voices the words, records them and sends the action. */
    private static void respond(Minecraft mc, Request request, Decision decision, String gameLanguage) {
        lastReplyTime = System.currentTimeMillis();
        var playerSpoke = request.playerSpoke();
        var voiceLanguage = voiceLanguage(decision, request, gameLanguage);
        var locale = Locale.forLanguageTag(voiceLanguage);
        String tone = null;
        if (playerSpoke) {
            tone = decision.tone() != null
                    ? decision.tone()
                    : request.analysis() != null ? request.analysis().tone() : "neutral";
            var analysis = request.analysis();
            // Friendly words are never read as an insult or a threat.
            if (analysis != null && analysis.friendly() && !analysis.insult() && !analysis.threat()
                    && ("threat".equals(tone) || "insult".equals(tone))) {
                ArazVoice.LOGGER.info("The model took friendly words for '{}'; counted as 'kind'.", tone);
                tone = "kind";
                if ("attack".equals(decision.action())) {
                    decision = decision.withAction("none");
                }
            }
            Objective.learnName(request.speech(), decision.playerName(), locale);
        }
        // Attack is never allowed for a line the player did not prompt, even when the server lists
        // it as possible.
        var notPossible = !"none".equals(decision.action())
                && (!ActionStatus.isAvailable(decision.action())
                        || !playerSpoke && "attack".equals(decision.action()));
        if (notPossible) {
            if ("attack".equals(decision.action()) && ActionStatus.patience()) {
                ArazVoice.LOGGER.info(
                        "Araz wanted to attack but it is the time of patience (first nights): no action.");
            }
            ArazVoice.LOGGER.info("The action Araz chose is not possible right now, not done: {}", decision.action());
            decision = decision.withAction("none");
        }
        var clean = fixSpeech(decision.speech().replace("\"", "").replace("*", "").strip(), locale);
        decision = decision.withSpeech(clean);
        // A reply counts as empty only when it has neither words nor an action; an action with
        // empty words is still carried out and recorded.
        var empty = clean.isEmpty() && "none".equals(decision.action());
        if (empty) {
            ArazVoice.LOGGER.info("Araz's reply was empty (neither words nor action): staying silent.");
            lastWasSilent = true;
            showSilenceMark(mc);
        } else {
            lastWasSilent = false;
            var answer = new GroqClient.ChatMessage(
                    "assistant", decision.withToneAndLanguage(playerSpoke ? tone : "neutral", voiceLanguage).json());
            var question = playerSpoke ? new GroqClient.ChatMessage("user", request.user()) : null;
            writeHistory(question, answer);
            if (!clean.isEmpty()) {
                speak(mc, clean, voiceLanguage);
            }
        }
        // An empty reply never sends an action; apply() may still return false when the server
        // lacks the channel.
        var sent = !empty && apply(decision.action());
        var increase = 0.0;
        if (playerSpoke) {
            // The anger already added on hearing the words is not counted twice.
            double toneAnger = TONE_ANGER.getOrDefault(tone, 0.0);
            // A positive tone only adds what exceeds the instant anger already applied on hearing
            // the words: an insult (0.25) after an instant 0.25 adds 0; a threat tone (0.20) after
            // an instant insult spike (0.25) also adds 0.
            var added = toneAnger > 0.0
                    ? addAnger(Math.max(0.0, toneAnger - request.instantAnger()))
                    : addAnger(toneAnger);
            // The round's total increase is the instant spike plus whatever this second step
            // added, never less than the spike itself.
            increase = request.instantAnger() + Math.max(0.0, added);
            Emotion.tone(tone);
            MemorySummary.roundEnded();
        }
        // Acting out anger relieves some of it, but never more than an insult
        // or threat just added.
        if (sent && Emotion.anger() >= RELIEF_THRESHOLD) {
            var relief = ACTION_RELIEF;
            if ("insult".equals(tone) || "threat".equals(tone)) {
                // Relief is capped at the increase minus 0.05: an insult adding 0.25 allows at
                // most 0.15 relief (the full ACTION_RELIEF), but one adding only 0.10 allows 0.05,
                // so acting out never erases a fresh insult or threat.
                relief = Math.min(relief, Math.max(0.0, increase - 0.05));
            }
            addAnger(-relief);
        }
        if (playerSpoke) {
            ArazVoice.LOGGER.info("Araz: tone {}, action {}, anger {}",
                    tone, decision.action(), String.format(Locale.ROOT, "%.2f", Emotion.anger()));
        }
    }

    /**
     * The language to voice the reply in: the model's choice if it is one of
     * the expected languages and fits the words, else the spoken or game
     * language, else English.
     */
    private static String voiceLanguage(Decision decision, Request request, String gameLanguage) {
        // The spoken language is only trusted when it is one of the known language codes.
        var spoken = request.spokenLanguage() != null && LANGUAGE_NAMES.containsKey(request.spokenLanguage())
                ? request.spokenLanguage()
                : null;
        var fallback = spoken != null ? spoken : LANGUAGE_NAMES.containsKey(gameLanguage) ? gameLanguage : "en";
        var modelLanguage = decision.language();
        if (modelLanguage == null || !LANGUAGE_NAMES.containsKey(modelLanguage)) {
            return fallback;
        }
        var system = Locale.getDefault().getLanguage();
        var allowed = modelLanguage.equals(spoken)
                || modelLanguage.equals(gameLanguage)
                || modelLanguage.equals(system)
                || "en".equals(modelLanguage);
        if (!allowed) {
            ArazVoice.LOGGER.info("The model's language '{}' is unexpected; voicing with '{}'.", modelLanguage,
                    fallback);
            return fallback;
        }
        // A reply tagged "en" that holds letters above code point 127 is voiced in the fallback
        // language instead, unless the fallback is English too.
        if ("en".equals(modelLanguage) && !"en".equals(fallback)
                && decision.speech().codePoints().anyMatch(c -> Character.isLetter(c) && c > 127)) {
            ArazVoice.LOGGER.info("The model said 'en' but the words are not English; voicing with '{}'.", fallback);
            return fallback;
        }
        return modelLanguage;
    }

    /** Fallback extraction of the {@code say} value from malformed JSON. */
    private static final Pattern SAY = Pattern.compile("\"say\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)");

    /** The model's reply: words, action, tone, language and the player's name if stated. */
    private record Decision(
            String speech,
            String action,
            String tone,
            String language,
            /** The player's own name, if it appears in this utterance. */
            String playerName) {

        Decision(String speech, String action) {
            this(speech, action, null, null, null);
        }

        Decision withAction(String replacement) {
            return new Decision(speech, replacement, tone, language, playerName);
        }

        Decision withSpeech(String replacement) {
            return new Decision(replacement, action, tone, language, playerName);
        }

        Decision withToneAndLanguage(String newTone, String newLanguage) {
            return new Decision(speech, action, newTone, newLanguage, playerName);
        }

        /** The reply canonicalized into the JSON that will enter the history. */
        String json() {
            var obj = new JsonObject();
            obj.addProperty("action", action);
            obj.addProperty("say", speech);
            obj.addProperty("tone", tone != null ? tone : "neutral");
            obj.addProperty("lang", language);
            obj.addProperty("player_name", playerName);
            return JSON_WITH_NULLS.toJson(obj);
        }
    }

    /** Keeps null fields when writing the history. */
    private static final Gson JSON_WITH_NULLS = new GsonBuilder().serializeNulls().create();

    /**
     * When the reply has neither {@code say} nor {@code action}, returns the
     * first nested object that has one of them; otherwise the object itself.
     */
    private static JsonObject unwrap(JsonObject obj) {
        if (obj.has("say") || obj.has("action")) {
            return obj;
        }
        for (Map.Entry<String, JsonElement> entry : obj.entrySet()) {
            if (entry.getValue().isJsonObject()) {
                var inner = entry.getValue().getAsJsonObject();
                if (inner.has("say") || inner.has("action")) {
                    return inner;
                }
            }
        }
        return obj;
    }

    /**
     * Turns the model's reply back into a decision. A reply without any JSON
     * gives silence; malformed JSON keeps at most the {@code say} value.
     */
    private static Decision decision(String reply) {
        if (reply == null) {
            return new Decision("", "none");
        }
        var start = reply.indexOf('{');
        var last = reply.lastIndexOf('}');
        try {
            // Text around the outermost braces is dropped so prose or code fences around the JSON
            // do not break parsing; with no braces the whole reply is parsed and the catch below
            // handles it.
            var body = start >= 0 && last > start ? reply.substring(start, last + 1) : reply;
            var obj = unwrap(JsonParser.parseString(body).getAsJsonObject());
            var speech = obj.has("say") && obj.get("say").isJsonPrimitive() ? obj.get("say").getAsString() : "";
            var action = obj.has("action") && obj.get("action").isJsonPrimitive()
                    ? obj.get("action").getAsString().trim().toLowerCase(Locale.ROOT)
                    : "none";
            String tone = obj.has("tone") && obj.get("tone").isJsonPrimitive()
                    ? obj.get("tone").getAsString().trim().toLowerCase(Locale.ROOT)
                    : null;
            String speechLanguage = obj.has("lang") && obj.get("lang").isJsonPrimitive()
                    ? obj.get("lang").getAsString().trim().toLowerCase(Locale.ROOT)
                    : null;
            // Only the first two letters are kept, so tags like "en-us" or "pt_br" map onto the
            // keys of LANGUAGE_NAMES.
            if (speechLanguage != null && speechLanguage.length() > 2) {
                speechLanguage = speechLanguage.substring(0, 2);
            }
            String name = obj.has("player_name") && obj.get("player_name").isJsonPrimitive()
                    ? obj.get("player_name").getAsString().strip()
                    : null;
            if (name != null && (name.isEmpty() || "null".equalsIgnoreCase(name))) {
                name = null;
            }
            // A tone outside the known tones becomes null, and respond() then falls back to the
            // local analysis.
            return new Decision(speech, action, tone != null && TONE_ANGER.containsKey(tone) ? tone : null,
                    speechLanguage, name);
        } catch (RuntimeException e) {
            // No opening brace at all means no JSON: silence, rather than voicing raw model text.
            if (start < 0) {
                ArazVoice.LOGGER.info("The brain did not return JSON, Araz stays silent: {}",
                        reply.length() > 120 ? reply.substring(0, 120) + "…" : reply);
                return new Decision("", "none");
            }
            Matcher matcher = SAY.matcher(reply);
            // Escaped quotes are removed so that respond(), which also strips quotes, gets plain
            // words.
            return new Decision(matcher.find() ? matcher.group(1).replace("\\\"", "") : "", "none");
        }
    }

    /**
     * Strips servile openings from Araz's words and, when the player's name
     * was already used in the last replies, the name as an address; then caps
     * the length.
     */
    private static String fixSpeech(String speech, Locale locale) {
        if (speech.isEmpty()) return speech;
        var playerName = Objective.playerName();
        var clean = SpeechAnalysis.stripServileOpening(speech, locale);
        if (!clean.equals(speech)) {
            // What is left may be nothing but the name.
            var onlyName = playerName != null
                    && !clean.isEmpty()
                    && Objective.mentionsName(clean, playerName)
                    && clean.replaceAll("(?iu)" + Pattern.quote(playerName), "")
                            .codePoints()
                            .noneMatch(Character::isLetter);
            if (onlyName) clean = "";
            ArazVoice.LOGGER.info("Servile opening stripped: \"{}\" → \"{}\"", speech, clean);
        }
        if (playerName == null || clean.isEmpty() || !Objective.mentionsName(clean, playerName)) {
            return capLength(clean);
        }
        // The name was used in the last replies: drop it as an address.
        if (nameInRecentReplies(playerName, NAME_SPACING)) {
            var stripped = Objective.stripAddress(clean, playerName, locale);
            if (!stripped.equals(clean)) {
                ArazVoice.LOGGER.debug("The name occurred in recent replies; address stripped: \"{}\" \u2192 \"{}\"",
                        clean, stripped);
                clean = stripped;
            }
        }
        return capLength(clean);
    }

    /** The most words a reply may keep; the prompt asks for at most 12. */
    private static final int MAX_WORDS = 18;

    /**
     * Above {@link #MAX_WORDS}, cuts the reply after the last sentence end
     * within the first {@link #MAX_WORDS} words; failing that, at the last
     * comma (or at the word limit), ending with an ellipsis.
     */
    static String capLength(String speech) {
        // The word count uses the stripped text, but text at or under the limit is returned
        // unchanged.
        var words = speech.strip().split("\\s+");
        if (words.length <= MAX_WORDS) {
            return speech;
        }
        var head = String.join(" ", Arrays.copyOf(words, MAX_WORDS));
        var cut = Math.max(
                Math.max(head.lastIndexOf('.'), head.lastIndexOf('!')),
                Math.max(head.lastIndexOf('?'), head.lastIndexOf('…')));
        String shortened;
        // A sentence end counts only in the last two thirds of the head; e.g. for a 90-character
        // head, a full stop before index 30 is ignored and the comma rule applies.
        if (cut >= head.length() / 3) {
            shortened = head.substring(0, cut + 1);
        } else {
            // No sentence end far enough in: cut at the last comma, if any is
            // far enough in, and add an ellipsis.
            var lastComma = head.lastIndexOf(',');
            if (lastComma >= head.length() / 3) {
                head = head.substring(0, lastComma);
            }
            // Trailing punctuation and spaces are removed before the ellipsis so the cut never
            // reads ",…" or ".…".
            shortened = head.replaceAll("[\\p{P}\\s]+$", "") + "…";
        }
        ArazVoice.LOGGER.info("Reply was too long ({} words); cut to: \"{}\"", words.length, shortened);
        return shortened;
    }

    /** Whether the player's name came up in his last {@code n} lines. */
    private static boolean nameInRecentReplies(String playerName, int n) {
        for (var old : recentLines(n)) {
            if (Objective.mentionsName(old, playerName)) {
                return true;
            }
        }
        return false;
    }

    /** Araz's last {@code n} non-empty lines from the history, oldest first. */
    private static List<String> recentLines(int n) {
        var lines = new ArrayList<String>();
        synchronized (HISTORY) {
            // The history is walked newest first while lines go in at index 0, so the result ends
            // oldest first.
            var iterator = HISTORY.descendingIterator();
            while (iterator.hasNext() && lines.size() < n) {
                var message = iterator.next();
                if (!"assistant".equals(message.role())) {
                    continue;
                }
                // History holds JSON, so each line goes back through decision() to get its words.
                var line = decision(message.content()).speech().strip();
                if (!line.isEmpty()) {
                    lines.add(0, line);
                }
            }
        }
        return lines;
    }

    /**
     * Adds the question-answer pair (or, when Araz speaks on his own, only
     * his line) to the history and to the memory.
     */
    private static void writeHistory(GroqClient.ChatMessage question, GroqClient.ChatMessage answer) {
        synchronized (HISTORY) {
            if (question != null) {
                HISTORY.addLast(question);
            }
            HISTORY.addLast(answer);
            // Pairs are appended before trimming, so the window may drop a user message and keep
            // its answer at the front.
            while (HISTORY.size() > HISTORY_WINDOW) {
                HISTORY.removeFirst();
            }
        }
        Memory.addConversation(question, answer);
    }

    private static final double ACTION_RELIEF = 0.15;
    private static final double RELIEF_THRESHOLD = 0.5;

    static final String OVERHEARD_NOTE =
            "You overheard them talking to themselves (they did not address you). "
                    + "Answer briefly and unsettlingly, as if you were listening all along.";

    private static final int NAME_SPACING = 2;
    private static final int RECENT_LINE_COUNT = 4;

    /** Sends the chosen action to the server; returns whether it was sent. */
    private static boolean apply(String action) {
        if (!ActionStatus.isAvailable(action)) {
            if (!"none".equals(action)) {
                ArazVoice.LOGGER.info("The action Araz chose is not possible right now, not done: {}", action);
            }
            return false;
        }
        // Intent codes of the voice intent packet; 0 is no action.
        var intent =
                switch (action) {
                    case "approach" -> 1;
                    case "attack" -> 2;
                    case "leave" -> 3;
                    case "prank" -> 4;
                    case "lights_out" -> 5;
                    default -> 0;
                };
        if (intent != 0 && ClientPlatform.I.serverHasChannel(VoiceIntentPayload.PACKET_TYPE)) {
            ClientPlatform.I.sendToServer(new VoiceIntentPayload(intent));
            return true;
        }
        return false;
    }

    /** Writes Araz's line to chat and voices it. */
    private static void speak(Minecraft mc, String text, String language) {
        lastReplyTime = System.currentTimeMillis();
        // The chat line appears right away; the voice follows once synthesised.
        mc.gui.hud.getChat()
                .addClientSystemMessage(Component.literal("Araz: ")
                        .withStyle(ChatFormatting.DARK_PURPLE)
                        .append(Component.literal(text).withStyle(ChatFormatting.GRAY, ChatFormatting.ITALIC)));
        speakAloud(mc, text, language);
    }

    /** Voices a line the game has Araz say, given by its translation key. */
    public static void gameLine(String key) {
        var mc = Minecraft.getInstance();
        if (mc.player == null || key == null || key.isBlank()) {
            return;
        }
        var text = Component.translatable(key).getString().strip();
        if (text.isEmpty() || text.equals(key)) {
            ArazVoice.LOGGER.info("The game line has no translation, not voiced: {}", key);
            return;
        }
        var now = System.currentTimeMillis();
        lastReplyTime = now;
        var introduction = key.endsWith(".tanisma");
        var altar = key.contains(".sunak.");
        // Being summoned at the altar while alive angers him, at most every 30 s.
        if (key.endsWith(".canli") && now - lastAltarAnger >= ALTAR_ANGER_INTERVAL) {
            lastAltarAnger = now;
            Emotion.angerEvent(0.3);
        }
        // The time is stored before the duplicate check, so a line repeated every 20 s keeps
        // pushing its own window forward and is processed only once.
        var previous = LAST_GAME_LINE.put(key, now);
        if (previous != null && now - previous < SAME_GAME_LINE_INTERVAL) {
            ArazVoice.LOGGER.info("The game line arrived again within 30 s; not processed again: {}", key);
            return;
        }
        // Introduction and altar lines go into the chat history, so the model
        // sees them later; other lines are kept as recent game lines.
        if (!introduction && !altar) {
            synchronized (GAME_LINES) {
                // The same text is moved to the end, not kept twice; at most the four latest lines
                // are kept.
                GAME_LINES.removeIf(line -> line.text().equals(text));
                GAME_LINES.addLast(new Recall.Candidate(text, now));
                while (GAME_LINES.size() > 4) {
                    GAME_LINES.removeFirst();
                }
            }
        } else {
            writeHistory(null, new GroqClient.ChatMessage("assistant",
                    new Decision(text, "none").withToneAndLanguage("neutral", languageCode(mc)).json()));
        }
        if (introduction) {
            Memory.addMemory("you appeared in front of them for the very first time and introduced yourself");
        }
        var language = languageCode(mc);
        // A recorded voice plays instead.
        if (ArazSpeechPayload.hasRecordedVoice(language, key)) {
            return;
        }
        if (!introduction && !altar) {
            // An ambient whisper (`.fisilti.`) skips its turn while another
            // Araz line is busy; other game lines cut that line off instead.
            var ambient = key.contains(".fisilti.");
            if (!ambient) {
                if (voiceBusy()) AudioOutput.stopAll();
            } else if (voiceBusy()) {
                ArazVoice.LOGGER.info("Game line not voiced (another Araz line is playing): {}", key);
                return;
            }
            if (ambient && now - lastGameLineVoice < GAME_LINE_VOICE_INTERVAL) {
                ArazVoice.LOGGER.info("Game line not voiced (20 s limit): {}", key);
                return;
            }
        }
        // Reached also by introduction and altar lines, so these reset the 20 s whisper limit too.
        lastGameLineVoice = now;
        speakAloud(mc, text, language);
    }

    /** Prompt line with the game lines of the last 10 minutes and how long ago they were said. */
    private static String gameLinesLine() {
        var now = System.currentTimeMillis();
        var lines = new ArrayList<String>();
        synchronized (GAME_LINES) {
            for (var candidate : GAME_LINES) {
                var minutes = (now - candidate.time()) / 60_000L;
                // Minutes are rounded down: a line said 59 s ago is "just now", one said 9 min 59
                // s ago is still listed.
                if (minutes < 10) {
                    lines.add(candidate.text() + " (" + (minutes < 1 ? "just now" : minutes + " min ago") + ")");
                }
            }
        }
        return lines.isEmpty()
                ? ""
                : "- Things you said aloud in the game world (not replies to them; do not repeat): "
                        + String.join(" | ", lines) + "\n";
    }

    /**
     * Synthesises the text and plays it from Araz's direction, if spoken
     * replies are on; dropped if the session changed meanwhile.
     */
    private static void speakAloud(Minecraft mc, String text, String language) {
        if (!Settings.get().spokenReply) return;
        var started = session;
        // The counter goes up before synthesis starts so voiceBusy() already sees this line; each
        // path below lowers it exactly once.
        SYNTHESIZING.incrementAndGet();
        CompletableFuture<SpeechSynthesizer.SpeechAudio> voice;
        try {
            voice = SpeechSynthesizer.synthesize(text, language, skipped -> mc.execute(() -> notifySkipped(skipped)));
        } catch (RuntimeException e) {
            SYNTHESIZING.decrementAndGet();
            ArazVoice.LOGGER.info("Voicing skipped: {}", e.getMessage());
            return;
        }
        voice.whenComplete((audio, error) -> {
            // Lowered off the game thread before the session check, so a dropped voice does not
            // leave Araz busy.
            SYNTHESIZING.decrementAndGet();
            if (error != null) {
                ArazVoice.LOGGER.info("Voicing skipped: {}", error.getMessage());
                return;
            }
            mc.execute(() -> {
                if (started != session || mc.player == null) {
                    ArazVoice.LOGGER.info("The session had changed when the voicing arrived: not played.");
                    return;
                }
                var sound = directionAndLevel(mc);
                AudioOutput.play(audio, sound[0], sound[1]);
            });
        });
    }

    /** Services whose API-key error was already reported. */
    private static final Set<String> KEY_NOTIFIED = ConcurrentHashMap.newKeySet();

    /** Tells the player, once per service, that its API key was rejected. */
    static void reportKeyError(GroqClient.GroqException exception) {
        if (!KEY_NOTIFIED.add(exception.source)) {
            return;
        }
        Minecraft.getInstance()
                .execute(() -> ArazVoice.announce(
                        Component.translatable("araz_voice.hata.anahtar", exception.source, exception.getMessage())));
    }

    /** Fallback and missing-model notices already shown. */
    private static final Set<String> FALLBACK_NOTIFIED = ConcurrentHashMap.newKeySet();

    /**
     * Tells the player, once per notice, first service and responder, that
     * another responder answered in place of the first.
     */
    static void onFallback(String responder, Throwable reason) {
        var cause = reason instanceof CompletionException && reason.getCause() != null
                ? reason.getCause()
                : reason;
        var groqError = cause instanceof GroqClient.GroqException g ? g : null;
        // Key and model errors are reported elsewhere.
        if (groqError != null && (groqError.code == 401 || groqError.code == 403 || groqError.modelMissing())) {
            return;
        }
        var first = groqError != null ? groqError.source : "Groq";
        // A 429 gets its own notice; any other error the generic one.
        var key = groqError != null && groqError.code == 429 ? "araz_voice.beyin_yedek" : "araz_voice.beyin_yedek_hata";
        // The notice key, first service and responder together form the key, so each distinct
        // combination is announced once per session.
        if (!FALLBACK_NOTIFIED.add(key + "|" + first + "|" + responder)) {
            return;
        }
        Minecraft.getInstance().execute(() -> ArazVoice.announce(Component.translatable(key, first, responder)));
    }

    /** Tells the player, once per service and model, that the model is missing. */
    static void modelMissing(GroqClient.GroqException exception, String model) {
        if (!FALLBACK_NOTIFIED.add("model|" + exception.source + "|" + model)) {
            return;
        }
        Minecraft.getInstance()
                .execute(() -> ArazVoice.announce(Component.translatable(
                        "araz_voice.hata.model_yok", exception.source, model, exception.getMessage())));
    }

    /** Voice providers already reported as skipped. */
    private static final Set<String> NOTIFIED = ConcurrentHashMap.newKeySet();

    private static void notifySkipped(SpeechSynthesizer.Skipped skipped) {
        if (!NOTIFIED.add(skipped.provider)) {
            return;
        }
        ArazVoice.announce(Component.translatable(
                "araz_voice.ses_atlandi",
                Component.translatable("araz_voice.saglayici." + skipped.provider),
                skipped.getMessage()));
    }

    // ---- Spatial voicing ------------------------------------------------------

    /**
     * Pan ({@code [0]}, positive to the player's right) and volume
     * ({@code [1]}) for Araz's voice, from the Araz that speaks within 48
     * blocks. The volume is full up to 4 blocks, then falls linearly with a
     * floor of 0.2, scaled by the master and hostile volumes. Without a
     * nearby Araz the voice is centred at half volume.
     */
    private static float[] directionAndLevel(Minecraft mc) {
        var player = mc.player;
        var gain = mc.options.getSoundSourceVolume(SoundSource.MASTER)
                * mc.options.getSoundSourceVolume(SoundSource.HOSTILE);
        var araz = talkingAraz(mc, 48);
        if (araz == null) {
            return new float[] {0, 0.5f * gain};
        }
        var offset = araz.position().subtract(player.position());
        var look = player.getViewVector(1.0f);
        // The direction of the right shoulder on the horizontal plane:
        // positive → right, negative → left.
        var rightX = -look.z;
        var rightZ = look.x;
        // The 1e-6 keeps the division defined when Araz stands straight above or below the player;
        // pan then becomes about 0.
        var horizontal = Math.sqrt(offset.x * offset.x + offset.z * offset.z) + 1e-6;
        var pan = (float) ((offset.x * rightX + offset.z * rightZ) / horizontal
                / Math.max(1e-6, Math.hypot(rightX, rightZ)));
        var distance = offset.length();
        // Volume is 1.0 up to 4 blocks and falls by 1/44 per block; e.g. 26 blocks gives 0.5 and
        // 44 blocks reaches the 0.2 floor.
        var level = (float) Math.max(0.2, Math.min(1.0, 1.0 - (distance - 4.0) / 44.0));
        return new float[] {pan, level * gain};
    }

    /** Whether Araz is in the player's line of sight and roughly in front of them. */
    static boolean playerSeesAraz(LocalPlayer player, Entity araz) {
        var toAraz = araz.getBoundingBox().getCenter().subtract(player.getEyePosition());
        if (toAraz.lengthSqr() < 1e-6) return true;
        // A dot product over 0.5 means Araz is within 60 degrees of the view direction.
        return player.hasLineOfSight(araz) && player.getViewVector(1.0f).dot(toAraz.normalize()) > 0.5;
    }

    /** The closest Araz to the player, regardless of where it looks. */
    public static Entity nearestAraz(Minecraft mc, double radius) {
        if (mc.level == null || mc.player == null) {
            return null;
        }
        Entity best = null;
        double bestDistance = radius * radius;
        for (var entity : mc.level.entitiesForRendering()) {
            if (!"araz:araz".equals(
                    BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType()).toString())) {
                continue;
            }
            var distance = entity.distanceToSqr(mc.player);
            if (distance < bestDistance) {
                bestDistance = distance;
                best = entity;
            }
        }
        return best;
    }

    /**
     * The Araz that speaks: the nearest one within range that looks at the
     * player; if there is none, the nearest one.
     */
    public static Entity talkingAraz(Minecraft mc, double radius) {
        if (mc.level == null || mc.player == null) {
            return null;
        }
        Entity lookingAt = null;
        Entity anyone = null;
        double lookingDistance = radius * radius;
        double anyDistance = radius * radius;
        for (var entity : mc.level.entitiesForRendering()) {
            if (!"araz:araz".equals(
                    BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType()).toString())) {
                continue;
            }
            var distance = entity.distanceToSqr(mc.player);
            // An entity farther than both the best one and the best looking one cannot improve
            // either, so it is skipped.
            if (distance >= anyDistance && distance >= lookingDistance) {
                continue;
            }
            // Looking at the player: facing within about 37 degrees of their eyes.
            var toPlayer = mc.player.getEyePosition().subtract(entity.getEyePosition());
            var looking = toPlayer.lengthSqr() > 1e-6
                    && entity.getViewVector(1).dot(toPlayer.normalize()) > 0.8;
            if (looking && distance < lookingDistance) {
                lookingDistance = distance;
                lookingAt = entity;
            }
            if (distance < anyDistance) {
                anyDistance = distance;
                anyone = entity;
            }
        }
        return lookingAt != null ? lookingAt : anyone;
    }

    // ---- World information ------------------------------------------------

    /**
     * What Araz perceives, as prompt lines: time, place, health, held item,
     * shared history, recent lines, observations and his own position. Built
     * anew for each request; it is not added to the conversation memory.
     */
    private static String perception(Minecraft mc) {
        var player = mc.player;
        var s = new StringBuilder();
        var days = mc.level.getOverworldClockTime() / 24_000;
        // The day count starts at 1, so the first 24000 ticks are day 1.
        var night = mc.level.getSkyDarken() >= 4;
        // Below y 40 and without sky above.
        var underground = player.getY() < 40 && !mc.level.canSeeSky(player.blockPosition());
        s.append("- It is ")
                .append(night ? "night" : "day")
                .append(", day ")
                .append(days + 1)
                .append(" of this world.\n");
        s.append("- The player is ")
                .append(underground ? "underground, in the dark" : "on the surface")
                .append(".\n");
        s.append("- Their health is ")
                .append(Math.round(player.getHealth() / player.getMaxHealth() * 100))
                .append("%.\n");
        var biome = Compat.biome(mc, player.blockPosition());
        if (biome != null) {
            s.append("- Biome: ").append(biome).append(".\n");
        }
        if (!player.getMainHandItem().isEmpty()) {
            s.append("- They are holding: ")
                    .append(player.getMainHandItem().getHoverName().getString())
                    .append(".\n");
        }
        s.append(sharedHistory());
        // Utterances ignored as repeated or rapid since the last request.
        if (repeatCount > 0) {
            s.append("- Just before this they kept repeating themselves or talking over you (")
                    .append(times(repeatCount))
                    .append("); you ignored that.\n");
        }
        s.append(gameLinesLine());
        if (includeObservations) {
            s.append(Observation.summary());
        }
        synchronized (HISTORY) {
            s.append(Memory.summary(HISTORY.size()));
        }
        var entity = talkingAraz(mc, 64);
        if (entity != null) {
            s.append("- You (Araz) are about ")
                    .append(Math.round(entity.distanceTo(player)))
                    .append(" blocks away from them")
                    .append(
                            playerSeesAraz(player, entity)
                                    ? ", and they are looking right at you"
                                    : ", unseen")
                    .append(".\n");
        } else {
            s.append("- You are not visible to them right now; you are somewhere in the dark.\n");
        }
        return s.toString();
    }

    /** The history with this player reported by the server, as prompt lines. */
    private static String sharedHistory() {
        var snapshot = memories;
        if (snapshot == null || snapshot.deaths() == 0 && snapshot.returns() == 0 && snapshot.summons() == 0) {
            return "- Your history with them: nothing yet; they have never killed you or called you at the altar.\n";
        }
        var s = new StringBuilder("- Your history with them: ");
        s.append("they have killed you ").append(times(snapshot.deaths())).append("; ");
        s.append("they called you back from death at your altar ")
                .append(times(snapshot.returns()))
                .append("; ");
        s.append("they summoned you at the altar while you were alive ")
                .append(times(snapshot.summons()))
                .append(".\n");
        // The latest event, with how long ago it happened.
        var event =
                switch (snapshot.lastEvent()) {
                    case 1 -> "they killed you";
                    case 2 -> "they called you back from death (you have just returned)";
                    case 3 -> "they summoned you at the altar although you were alive";
                    default -> null;
                };
        if (event != null && snapshot.lastEventMinutes() > 0) {
            // The event time is stored in whole minutes since the epoch, so it is compared against
            // the current time in minutes; a result below zero is clamped to 0.
            var elapsed = Math.max(0, System.currentTimeMillis() / 60_000 - snapshot.lastEventMinutes());
            var when = elapsed < 2
                    ? "just now"
                    : elapsed < 90 ? "about " + elapsed + " minutes ago"
                    : elapsed < 2880 ? "about " + (elapsed / 60) + " hours ago"
                    : "about " + (elapsed / 1440) + " days ago";
            s.append("- The last thing that happened between you: ")
                    .append(event)
                    .append(", ")
                    .append(when)
                    .append(".\n");
        }
        return s.toString();
    }

    private static String times(int count) {
        return count == 0 ? "never" : count == 1 ? "once" : count == 2 ? "twice" : count + " times";
    }

    /** The language code selected in the game settings: "tr", "en", "de", ... */
    public static String languageCode(Minecraft mc) {
        var tag = mc.getLanguageManager().getSelected(); // "tr_tr", "en_us", "de_de"
        var separator = tag.indexOf('_');
        // A tag without an underscore, or one starting with it, is returned whole.
        return separator > 0 ? tag.substring(0, separator) : tag;
    }

    private static void showError(Throwable error) {
        var cause =
                error instanceof CompletionException && error.getCause() != null ? error.getCause() : error;
        // Code 0 points at the local Ollama model.
        if (cause instanceof GroqClient.GroqException e && e.code == 0) {
            ArazVoice.announce(Component.translatable("araz_voice.hata.ollama", Settings.get()
                    .ollamaModel));
        } else if (cause instanceof GroqClient.GroqException groqError) {
            // Key and quota problems get their own notices.
            var key =
                    groqError.code == 401 || groqError.code == 403
                            ? "araz_voice.hata.anahtar"
                            : groqError.code == 429 ? "araz_voice.hata.kota" : "araz_voice.hata.groq";
            ArazVoice.announce(Component.translatable(key, groqError.source, groqError.getMessage()));
        } else {
            ArazVoice.announce(Component.translatable("araz_voice.hata.baglanti"));
            ArazVoice.LOGGER.warn("Groq request failed", cause);
        }
    }

    /** Resets all session state, e.g. when leaving a world. */
    public static void forget() {
        // Raising the session number makes any reply or voice still in flight drop itself on
        // arrival.
        session++;
        // Cancel both the answer and the voice in flight before the next world.
        activeRequest = 0;
        AudioOutput.stopAll();
        pending = null;
        lastGameLineVoice = 0;
        lastAltarAnger = 0;
        LAST_GAME_LINE.clear();
        synchronized (GAME_LINES) {
            GAME_LINES.clear();
        }
        NOTIFIED.clear();
        KEY_NOTIFIED.clear();
        FALLBACK_NOTIFIED.clear();
        SpeechSynthesizer.forget();
        GroqClient.resetSession();
        Emotion.release();
        lastWasSilent = false;
        lastSpeechTime = 0;
        lastSpeechNormal = "";
        repeatCount = 0;
        ActionStatus.forget();
        Recall.forget();
        lastReplyTime = 0;
        transcribing = 0;
        // Back to 1 with memories null, canTalk() stays false until the server sends its status
        // again.
        status = 1;
        statusAnnounced = 0;
        memories = null;
        OfflineReply.forget();
        synchronized (HISTORY) {
            HISTORY.clear();
        }
    }
}
