/*
 * Checks how a raw model reply becomes Araz's chat line and intent. A JSON object is found inside
 * prose or a code fence, a malformed one still yields its say text, and a reply with no JSON shows
 * as an ellipsis. The static helpers capLength and stripServileOpening are then called directly to
 * check the length cut and the removal of stock agreeing openings.
 */
package com.obbevio.arazvoice;

import static com.obbevio.arazvoice.Checks.awaitReplies;
import static com.obbevio.arazvoice.Checks.intents;
import static com.obbevio.arazvoice.Checks.pause;
import static com.obbevio.arazvoice.Checks.replies;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.obbevio.araz.VoiceIntentPayload;

import java.util.List;
import java.util.Locale;

import org.junit.jupiter.api.Test;

/** How the model's reply becomes Araz's line: the JSON found in it, then the cuts. */
class ReplyParsingTest {

    @Test
    void jsonIsFoundInProseOrFencesMalformedKeepsSayAndNoJsonIsSilence() {
        var groq = new FakeService();
        var game = TestGame.launch("\"anahtar\": \"gsk_test\"", "\"groqAdres\": \"" + groq.url() + "/openai/v1/\"");
        game.joinAndTalk("Parsing");

        groq.answer = FakeService.reply("I would rather not answer in JSON.");
        game.host.chat("/arazvoice Araz, answer me");
        awaitReplies(game, 1);
        // The fenced object carries action approach, which becomes the single
        // VoiceIntentPayload(1); its say loses the opening Okay, as the expected line shows.
        groq.answer = FakeService.reply("Here it is:\n```json\n{\"action\": \"approach\", \"say\": \"Okay, I am closer now.\","
                + " \"tone\": \"order\", \"lang\": \"en\"}\n```\nHope it helps.");
        pause(game, 1100);
        game.host.chat("/arazvoice Araz, come here");
        awaitReplies(game, 2);
        // The object is never closed, yet its say value is still read, and the escaped quotes do
        // not appear in the shown line.
        groq.answer = FakeService.reply("{\"say\": \"Your \\\"steps\\\" echo here\", \"action\": \"approach\"");
        pause(game, 3100);
        game.host.chat("/arazvoice Araz, again");
        awaitReplies(game, 3);

        assertEquals(List.of("Araz: …", "Araz: I am closer now.", "Araz: Your steps echo here"), replies(game));
        assertEquals(List.of(new VoiceIntentPayload(1)), intents(game));
    }

    @Test
    void longRepliesAreCutAtASentenceACommaOrTheWordLimit() {
        String eighteen = "one two three four five six seven eight nine ten eleven twelve thirteen fourteen fifteen sixteen seventeen eighteen";
        // Eighteen words are within the limit, so the same string instance comes back uncut.
        assertSame(eighteen, ArazBrain.capLength(eighteen));
        assertEquals("I have watched you walk through the dark forest for many nights now.", ArazBrain.capLength(
                "I have watched you walk through the dark forest for many nights now. You never once looked behind you when the wind called."));
        // The only sentence end within the limit comes after one word, so the cut falls at the
        // comma after the sixteenth word instead, with an ellipsis added.
        assertEquals("No. You walk and walk through the dark and the trees keep count of every step…", ArazBrain.capLength(
                "No. You walk and walk through the dark and the trees keep count of every step, and I keep count too, always."));
        // Twenty words with no stop or comma are cut after the eighteenth, with an ellipsis added.
        assertEquals(eighteen + "…", ArazBrain.capLength(eighteen + " nineteen twenty"));
    }

    @Test
    void servileOpeningsAreStripped() {
        assertEquals("I will stay.", SpeechAnalysis.stripServileOpening("Okay, I will stay.", Locale.ENGLISH));
        assertEquals("You may go.", SpeechAnalysis.stripServileOpening("Of course. Yes, fine: you may go.", Locale.ENGLISH));
        assertEquals("İşte buradayım.", SpeechAnalysis.stripServileOpening("Tamam, işte buradayım.", Locale.forLanguageTag("tr")));
        // A reply made only of the opening becomes empty.
        assertEquals("", SpeechAnalysis.stripServileOpening("Okay.", Locale.ENGLISH));
        String untouched = "Okayish, you say.";
        // Okayish is not the word Okay, so nothing is stripped and the same instance is returned.
        assertSame(untouched, SpeechAnalysis.stripServileOpening(untouched, Locale.ENGLISH));
    }
}
