/*
 * Answers GroqClient's transcription calls from a CannedServer, with its replies listed in the
 * order the calls use them, then checks the text and language the mod keeps. The first test calls
 * GroqClient directly with fixed languages; the second goes through ArazVoice, where the game's
 * language and the system locale decide what is accepted and what is asked again.
 */
package com.obbevio.arazvoice;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.stream.Collectors;

import net.minecraft.client.Minecraft;
import org.junit.jupiter.api.Test;

/** Whisper's answers as the mod takes them: made-up text dropped, a wrong language asked again. */
class TranscriptTest {
    /**
     * Half a second of tone after no silence; the canned replies never depend on it.
     */
    private static final byte[] WAV = Microphone.wav(Sound.pcm(0, 0.5), 16000, 1);

    /**
     * Builds a Whisper-style JSON reply with one segment per probability; reply("Hi", "english",
     * 0.1) gives {"text": "Hi", "language": "english", "segments": [{"no_speech_prob": 0.1}]}.
     */
    private static String reply(String text, String language, double... noSpeech) {
        return "{\"text\": \"" + text + "\", \"language\": \"" + language + "\", \"segments\": ["
                + Arrays.stream(noSpeech).mapToObj(p -> "{\"no_speech_prob\": " + p + "}").collect(Collectors.joining(", "))
                + "]}";
    }

    @Test
    void dropsWhatWhisperMakesUpInSilence() {
        try (var whisper = new CannedServer(200,
                reply(" Thanks for watching! ", "english", 0.1),
                reply("İzlediğiniz için teşekkür ederim.", "turkish", 0.1),
                reply("…!?", "english", 0.0),
                reply("Thank you.", "english", 0.5),
                reply("Thank you.", "english", 0.3),
                reply("Where are you?", "english", 0.7, 0.5),
                "{\"text\": \"Come here\", \"segments\": [{\"no_speech_prob\": 0.7}, {\"start\": 0}]}")) {
            Settings.get().groqUrl = whisper.url();
            var texts = new ArrayList<String>();
            for (int i = 0; i < 7; i++) {
                texts.add(GroqClient.transcribeWithLanguage(WAV, Set.of("en", "tr"), "en").join().text());
            }
            // The same "Thank you." is dropped at 0.5 and kept at 0.3, "Where are you?" is kept at
            // 0.7 and 0.5, and the last reply, which has no language, is dropped.
            assertEquals(List.of("", "", "", "", "Thank you.", "Where are you?", ""), texts);
        }
    }

    @Test
    void asksAgainInTheFallbackLanguage() {
        var mc = Minecraft.getInstance();
        try (var whisper = new CannedServer(200,
                reply("Hallo Araz", "dutch", 0.1), reply("Hallo Araz.", "german", 0.1),
                reply("Hello there", "English", 0.1),
                reply("Thanks for watching", "russian", 0.1),
                reply("Hola Araz", "spanish", 0.1), reply("Salut Araz", "french", 0.1),
                reply("Merhaba Araz", "turkish", 0.1))) {
            Settings.get().groqUrl = whisper.url();
            // System English, game German: German is the fallback.
            Locale.setDefault(Locale.ENGLISH);
            mc.getLanguageManager().setSelected("de_de");
            var results = new ArrayList<GroqClient.Transcript>();
            // Three results from four replies: the Dutch reply is asked again in German, "English"
            // is taken as "en", and the Russian reply gives empty text without a second call.
            for (int i = 0; i < 3; i++) results.add(ArazVoice.transcribe(mc, WAV).join());
            // System French, game Turkish: French is the fallback, Turkish is allowed.
            Locale.setDefault(Locale.FRENCH);
            mc.getLanguageManager().setSelected("tr_tr");
            for (int i = 0; i < 2; i++) results.add(ArazVoice.transcribe(mc, WAV).join());

            assertEquals(List.of(new GroqClient.Transcript("Hallo Araz.", "de"), new GroqClient.Transcript("Hello there", "en"),
                    new GroqClient.Transcript("", "ru"), new GroqClient.Transcript("Salut Araz", "fr"),
                    new GroqClient.Transcript("Merhaba Araz", "tr")), results);
            // The language sent on each call: none on a first try, the fallback on a second.
            assertEquals(Arrays.asList(null, "de", null, null, null, "fr", null),
                    whisper.calls.stream().map(CannedServer.Call::language).toList());
        }
    }
}
