/*
 * Sets up the addon and drives it from the client tick: push-to-talk recording and transcription,
 * the chat command, timed comments and unprompted lines, and a one-time hello to the server. init
 * registers the key, command, tick hook, login and logout handlers, and the listeners for Araz's
 * status, speech and action payloads. Every scheduling field is measured against the tick counter,
 * which advances once per client tick. Logout resets helloSent and releases memory, observation
 * and microphone state, so the next login starts fresh. Settings requested by the command open on
 * a later tick, not inside the command itself.
 */
package com.obbevio.arazvoice;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.obbevio.araz.ArazActionPayload;
import com.obbevio.araz.ArazSpeechPayload;
import com.obbevio.araz.ArazStatusPayload;
import com.obbevio.araz.platform.ArazPacket;
import com.obbevio.araz.platform.ArazPacketType;
import com.obbevio.araz.platform.ClientPlatform;
import com.obbevio.arazvoice.platform.AddonPlatform;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.function.BiConsumer;

import net.minecraft.ChatFormatting;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.RandomSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Entry point and orchestrator. Wires the push-to-talk key, the chat
 * command, and Araz's reactions to what happens in the game.
 */
public final class ArazVoice {
    public static final String MOD_ID = "araz_voice";
    public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);

    private static KeyMapping talkKey;
    /**
     * unpromptedAt and commentAt are tick-counter values before which the matching speech path
     * stays silent.
     */
    private static long unpromptedAt;
    private static long tick;
    private static long commentAt;
    /** Set once a press was refused; the next attempt waits until the key is released. */
    private static boolean refusedPress;
    private static boolean helloSent;
    /**
     * Holds the packet type and the packet once they are found; it stays null when the lookup
     * fails.
     */
    private static Object[] helloPacket;
    /**
     * Makes the reflective lookup run only once, even when that lookup produced null.
     */
    private static boolean helloLookedUp;

    private ArazVoice() {
    }

    public static void init() {
        AddonPlatform platform = AddonPlatform.I;
        Settings.load();

        // tick and pushToTalk call talkKey.isDown without a null check, so this callback has to
        // have run before the first tick with a player.
        platform.registerKey("key.araz_voice.konus", 28, "ana", k -> talkKey = k);

        platform.clientCommand(ArazVoice::command);
        platform.onClientTickEnd(ArazVoice::tick);
        Observation.register();

        platform.onLogin(c -> {
            // Memory is loaded before ArazBrain.remember, so the brain can pick up what was
            // loaded.
            Memory.load(c);
            ArazBrain.remember();
            sendHello();
            if ("ollama".equals(Settings.get().brain)) GroqClient.warmUpOllama();
        });
        ArazStatusPayload.clientListener = status -> {
            ArazBrain.status(status);
            // Retries the hello here as well, because sendHello leaves helloSent false when the
            // server does not yet show the channel.
            sendHello();
        };
        ArazSpeechPayload.clientListener = speech -> ArazBrain.gameLine(speech.key());
        // The values are listed in the same order as ActionStatus.NAMES.
        ArazActionPayload.clientListener = status -> ActionStatus.update(new int[] {
                status.approach(), status.attack(), status.leave(), status.prank(), status.lights()
        });
        platform.onLogout(() -> {
            // Cleared so the next login sends the hello again.
            helloSent = false;
            MemorySummary.onExit();
            ArazBrain.forget();
            Observation.forget();
            Memory.release();
            Microphone.finish(); // release the mic to the OS if exiting mid-recording
            OpenMic.forget();
        });
        platform.settingsScreen(SettingsScreen::new);

        GroqClient.onFallback = ArazBrain::onFallback;
        GroqClient.modelMissing = ArazBrain::modelMissing;
        GroqClient.reportKeyError = ArazBrain::reportKeyError;

        LOGGER.info("Araz: Voice ready — Groq key {}, Gemini fallback {}.",
                Settings.get().effectiveKey().isEmpty() ? "missing" : "set",
                Settings.get().effectiveGeminiKey().isEmpty() ? "missing" : "set");
    }

    /**
     * The bare command, settings and ayar open the settings screen, unut and forget wipe memory,
     * and any other text is echoed in gray and passed to ArazBrain.say.
     */
    private static <S> LiteralArgumentBuilder<S> command(BiConsumer<S, Component> feedback) {
        return LiteralArgumentBuilder.<S>literal("arazvoice")
                .executes(ctx -> {
                    // This only raises a flag; the screen opens on a later tick, once the chat
                    // screen is gone.
                    openSettings();
                    return 1;
                })
                .then(LiteralArgumentBuilder.<S>literal("settings").executes(ctx -> {
                    openSettings();
                    return 1;
                }))
                .then(LiteralArgumentBuilder.<S>literal("ayar").executes(ctx -> {
                    openSettings();
                    return 1;
                }))
                .then(LiteralArgumentBuilder.<S>literal("unut").executes(ctx -> {
                    clearMemory();
                    return 1;
                }))
                .then(LiteralArgumentBuilder.<S>literal("forget").executes(ctx -> {
                    clearMemory();
                    return 1;
                }))
                .then(RequiredArgumentBuilder.<S, String>argument("mesaj", StringArgumentType.greedyString())
                        .executes(ctx -> {
                            String message = StringArgumentType.getString(ctx, "mesaj");
                            feedback.accept(ctx.getSource(),
                                    Component.literal("> " + message).withStyle(ChatFormatting.DARK_GRAY));
                            ArazBrain.say(message);
                            return 1;
                        }));
    }

    private static void tick(Minecraft mc) {
        // The counter advances even without a player, so the schedules keep moving while out of a
        // world.
        tick++;
        if (mc.player == null) return;

        openRequestedSettings(mc);
        OpenMic.tick(mc, talkKey.isDown());
        pushToTalk(mc);
        Observation.tick(mc);
        commentOn(mc);
        unprompted(mc);

        // Once per minute: objective progression and memory autosave.
        if (tick % 1200 == 0) {
            // Dark means the sky is darkened to level 4 or more, or the player is below Y 40 with
            // no view of the sky.
            boolean dark = mc.level != null && (mc.level.getSkyDarken() >= 4
                    || (mc.player.getY() < 40 && !mc.level.canSeeSky(mc.player.blockPosition())));
            Objective.onMinute(dark);
            Memory.save();
        }
    }

    private static void commentOn(Minecraft mc) {
        // Runs once a second, only after commentAt, and only when unprompted speech is allowed.
        if (tick % 20 != 0) {
            return;
        }
        if (tick < commentAt) {
            return;
        }
        if (!Settings.get().unprompted
                || !Settings.get().hasBrain()
                || !ArazBrain.canTalk()
                || !ArazBrain.unpromptedAllowed()) {
            return;
        }

        Observation.ObservedEvent event = Observation.takePending();
        if (event == null) {
            return;
        }
        RandomSource random = mc.player.getRandom();
        // A pending event taken here is dropped when this 60% roll fails.
        if (random.nextFloat() < 0.6f) {
            ArazBrain.commentOn(event);
            // The next comment comes 1800 to 3599 ticks later, about 90 to 180 seconds.
            commentAt = tick + 1800 + random.nextInt(1800);
            // Also pushes unprompted speech at least one minute away, so a comment is not followed
            // at once by a random line.
            unpromptedAt = Math.max(unpromptedAt, tick + 1200);
        }
    }

    private static void clearMemory() {
        Memory.delete();
        ArazBrain.remember();
        announce(Component.translatable("araz_voice.hafiza_silindi"));
    }

    private static void pushToTalk(Minecraft mc) {
        // An open screen counts as a released key, so opening a menu mid-recording ends the
        // recording.
        boolean down = talkKey.isDown() && Compat.currentScreen(mc) == null;
        // Releasing the key re-arms the refusal guard, so each new press gets one fresh attempt.
        if (!down) refusedPress = false;

        if (down && !Microphone.isRecording()) {
            if (refusedPress) return; // already refused this press; keep waiting for release
            // Set before the checks below, so a refused press announces once rather than on every
            // tick while held.
            refusedPress = true;
            if (Settings.get().effectiveKey().isEmpty()) {
                announce(Component.translatable("ollama".equals(Settings.get().brain)
                        ? "araz_voice.ollama_yaz" : "araz_voice.anahtar_yok"));
                // Drains the queued click so the press does not fire again later.
                talkKey.consumeClick();
                return;
            }
            if (ArazBrain.announceIfDisabled()) return;
            if (Microphone.start()) {
                refusedPress = false;
                ArazBrain.cancelUnpromptedRequest();
                Compat.overlayMessage(mc, Component.translatable("araz_voice.dinliyor").withStyle(ChatFormatting.DARK_PURPLE));
            } else {
                announce(Component.translatable("araz_voice.hata.mikrofon"));
            }
        } else if (!down && Microphone.isRecording()) {
            // Null means the recording was rejected; very short taps under 0.2 s end silently
            // without a message.
            byte[] wav = Microphone.finish();
            if (wav == null) {
                if (Microphone.lastRejection == Microphone.Rejection.SILENT)
                    announce(Component.translatable("araz_voice.hata.sessiz"));
                else if (Microphone.lastRejection == Microphone.Rejection.TOO_SHORT
                        && Microphone.lastDuration >= 0.2)
                    announce(Component.translatable("araz_voice.hata.kisa"));
                return;
            }
            Compat.overlayMessage(mc, Component.translatable("araz_voice.duyuyor").withStyle(ChatFormatting.DARK_GRAY));
            // Every path after this point must call transcribing(false): the synchronous failure
            // below and the completion callback.
            ArazBrain.transcribing(true);
            CompletableFuture<GroqClient.Transcript> speech;
            try {
                speech = transcribe(mc, wav);
            } catch (RuntimeException e) {
                ArazBrain.transcribing(false);
                LOGGER.warn("Speech could not be transcribed", e);
                announce(Component.translatable("araz_voice.hata.duyamadi"));
                return;
            }
            // The future can complete off the client thread, so the result is handled through
            // mc.execute.
            speech.whenComplete((transcript, error) -> mc.execute(() -> {
                ArazBrain.transcribing(false);
                String text = transcript == null ? null : transcript.text();
                if (error != null || text == null || text.isBlank()) {
                    if (error != null) {
                        LOGGER.warn("Speech could not be transcribed", error);
                    } else {
                        LOGGER.info("Whisper returned no usable text (reason: the Whisper line above).");
                    }
                    announce(Component.translatable("araz_voice.hata.duyamadi"));
                } else {
                    Compat.printToChat(mc, Component.literal("> " + text).withStyle(ChatFormatting.DARK_GRAY));
                    ArazBrain.say(text, transcript.language());
                }
            }));
        }
    }

    /**
     * Transcribes with the game, English and system languages allowed; falls back to the
     * system language, or to the game language when the system language is English.
     */
    static CompletableFuture<GroqClient.Transcript> transcribe(Minecraft mc, byte[] wav) {
        // For example, game language tr and system en give allowed {tr, en} with fallback tr,
        // while game tr and system de give {tr, en, de} with fallback de.
        String gameLanguage = ArazBrain.languageCode(mc);
        String machineLanguage = Locale.getDefault().getLanguage();
        Set<String> allowed = new HashSet<>(Arrays.asList(gameLanguage, "en", machineLanguage));
        String fallback = "en".equals(machineLanguage) ? gameLanguage : machineLanguage;
        return GroqClient.transcribeWithLanguage(wav, allowed, fallback);
    }

    /** Occasionally he blurts something out on his own. */
    private static void unprompted(Minecraft mc) {
        // Checks run every 40 ticks once unpromptedAt has passed, and only while an Araz is within
        // 40 blocks.
        if (!Settings.get().unprompted) return;
        if (!Settings.get().hasBrain()) return;
        if (!ArazBrain.canTalk()) return;
        if (tick < unpromptedAt) return;
        if (tick % 40 != 0) return;
        if (!ArazBrain.unpromptedAllowed()) return;
        // Only speaks when an Araz is within 40 blocks.
        if (ArazBrain.nearestAraz(mc, 40.0) == null) return;

        RandomSource rng = mc.player.getRandom();
        if (rng.nextFloat() < 0.35f) {
            ArazBrain.unprompted();
            // 2400 to 5999 ticks after a line is spoken.
            unpromptedAt = tick + 2400 + rng.nextInt(3600); // ~2–5 minutes
        } else {
            unpromptedAt = tick + 400; // checked again in 20 seconds
        }
    }

    private static void sendHello() {
        // helloSent becomes true only after a send or an exception, so a server lacking the
        // channel is asked again on the next login or status payload.
        if (helloSent) return;
        Object[] packet = helloPacket();
        if (packet == null) return;
        try {
            ArazPacketType<?> type = (ArazPacketType<?>) packet[0];
            if (ClientPlatform.I.serverHasChannel(type)) {
            ClientPlatform.I.sendToServer((ArazPacket) packet[1]);
            helloSent = true;
            LOGGER.info("Araz: Voice hello sent to the server.");
            }
        } catch (RuntimeException e) {
            // An exception still marks the hello as sent, so it is not retried on every status
            // payload.
            helloSent = true;
            LOGGER.warn("Araz: Voice hello could not be sent", e);
        }
    }

    private static Object[] helloPacket() {
        // Returns the cached result, including null, after the first call.
        if (helloLookedUp) return helloPacket;
        helloLookedUp = true;
        try {
            Class<?> payloadClass = Class.forName("com.obbevio.araz.ArazVoiceHelloPayload");
            Object type = payloadClass.getField("PACKET_TYPE").get(null);
            Object instance;
            // A static INSTANCE is preferred; if there is none, a no-argument constructor is used.
            try { instance = payloadClass.getField("INSTANCE").get(null); }
            catch (NoSuchFieldException ignored) {
                instance = payloadClass.getDeclaredConstructor().newInstance();
            }
            // If either value has the wrong type, helloPacket stays null and no hello is sent.
            if (type instanceof ArazPacketType<?> tp
                    && instance instanceof ArazPacket ip)
                helloPacket = new Object[] {tp, ip};
        } catch (ClassNotFoundException ignored) {
            LOGGER.info("This version of Araz has no addon hello; it will not be sent.");
        } catch (ReflectiveOperationException | LinkageError | RuntimeException e) {
            LOGGER.warn("The Araz: Voice hello packet could not be read", e);
        }
        return helloPacket;
    }

    private static void openSettings() {
        settingsRequested = true;
    }

    /**
     * openSettings writes this flag and only the tick reads and clears it.
     */
    private static volatile boolean settingsRequested;

    private static void openRequestedSettings(Minecraft mc) {
        // Waits while the chat screen is open, which is where the command was typed.
        if (!settingsRequested || Compat.currentScreen(mc) instanceof ChatScreen) return;
        settingsRequested = false;
        // The current screen is passed to the settings screen as its parent.
        Compat.openScreen(mc, new SettingsScreen(Compat.currentScreen(mc)));
    }

    /** Prints an addon message in the chat. */
    public static void announce(Component message) {
        // Does nothing without a player; the message is copied before styling, so the caller's
        // component keeps its style.
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) return;
        Compat.printToChat(mc,
                Component.literal("[Araz: Voice] ").withStyle(ChatFormatting.DARK_PURPLE)
                        .append(message.copy().withStyle(ChatFormatting.GRAY)));
    }

}
