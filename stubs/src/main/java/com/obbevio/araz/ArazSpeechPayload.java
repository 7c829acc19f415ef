// Stand-in for the base mod's speech packet: a line Araz says in the game, by translation key.
// Handed to clientListener on arrival. Lines with a recorded voice are the sound events named
// "<language>/<key>" in the base mod's assets/araz/sounds.json.
package com.obbevio.araz;

import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.function.Consumer;

public record ArazSpeechPayload(String key) {
    public static volatile Consumer<ArazSpeechPayload> clientListener;
    private static Set<String> recorded;

    public static synchronized boolean hasRecordedVoice(String language, String key) {
        if (recorded == null) {
            try (var in = ArazSpeechPayload.class.getResourceAsStream("/assets/araz/sounds.json")) {
                recorded = in == null ? Set.of() : JsonParser.parseReader(
                        new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject().keySet();
            } catch (IOException e) {
                recorded = Set.of();
            }
        }
        return recorded.contains(language + "/" + key);
    }
}
