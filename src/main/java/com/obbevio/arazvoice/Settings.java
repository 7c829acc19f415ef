/*
 * Holds the voice assistant's preferences as one shared, mutable instance that Gson maps to and
 * from a pretty-printed JSON file, with JSON keys taken from the SerializedName annotations rather
 * than the field names. load reads the file, writes the defaults instead when it is absent or
 * parses to null, and passes what it read through repair, which resets null and, for most fields,
 * blank or unknown values. save also runs repair, makes the result the shared instance, then
 * writes it through a temporary file and a move. The effective*Key methods prefer a non-blank
 * config key over an environment variable, and hasBrain combines them to tell whether a chat
 * backend is usable.
 */
package com.obbevio.arazvoice;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.google.gson.annotations.SerializedName;
import com.obbevio.arazvoice.platform.AddonPlatform;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.Set;

/**
 * User preferences, persisted to {@code araz_voice.json} in the config directory.
 * <p>
 * The API keys may instead come from the {@code GROQ_API_KEY}, {@code GEMINI_API_KEY}
 * and {@code ELEVENLABS_API_KEY} environment variables.
 */
public final class Settings {

    @SerializedName("anahtar")
    public String key = "";

    @SerializedName("sohbetModeli")
    public String chatModel = "openai/gpt-oss-120b";

    /** Google AI Studio key. */
    @SerializedName("geminiAnahtar")
    public String geminiKey = "";

    @SerializedName("geminiModeli")
    public String geminiModel = "gemini-3.5-flash-lite";

    /**
     * Gemini model ids that are no longer used. A config still naming one is moved
     * forward to the default model.
     */
    private static final Set<String> RETIRED_GEMINI = Set.of(
            "gemini-2.5-flash-lite",
            "gemini-2.0-flash-lite",
            "gemini-2.0-flash",
            "gemini-1.5-flash",
            "gemini-1.5-flash-8b");

    @SerializedName("yaziModeli")
    public String transcriptionModel = "whisper-large-v3";

    @SerializedName("sesModeli")
    public String ttsModel = "canopylabs/orpheus-v1-english";

    @SerializedName("ses")
    public String ttsVoice = "troy";

    @SerializedName("seslendirici")
    public String ttsProvider = "otomatik";

    @SerializedName("elevenAnahtar")
    public String elevenKey = "";

    @SerializedName("elevenSes")
    public String elevenVoice = "nPczCjzI2devNBz1zQrb";

    @SerializedName("elevenModeli")
    public String elevenModel = "eleven_flash_v2_5";

    /** Microphone device name. Blank means the default device — see {@link Microphone}. */
    @SerializedName("mikrofon")
    public String microphone = "";

    /** Whether araz speaks its replies aloud. */
    @SerializedName("sesliCevap")
    public boolean spokenReply = true;

    /** Let araz answer unprompted. */
    @SerializedName("kendiliginden")
    public boolean unprompted = true;

    /** Keep the microphone open instead of waiting for a key press. */
    @SerializedName("acikMikrofon")
    public boolean openMic = true;

    @SerializedName("acikMikrofonDuyuruldu")
    public boolean openMicNoticeShown = false;

    /**
     * The three values brain may hold; repair resets anything else to BRAIN_CLOUD_OLLAMA.
     */
    public static final String BRAIN_CLOUD = "bulut";
    public static final String BRAIN_CLOUD_OLLAMA = "bulut_ollama";
    public static final String BRAIN_OLLAMA = "ollama";
    /**
     * The settings screen's brain button cycles in this order, from the default to the end and
     * back.
     */
    public static final String[] BRAINS = {BRAIN_CLOUD_OLLAMA, BRAIN_CLOUD, BRAIN_OLLAMA};

    @SerializedName("beyin")
    public String brain = BRAIN_CLOUD_OLLAMA;

    @SerializedName("ollamaAdres")
    public String ollamaUrl = "http://localhost:11434/v1/";

    @SerializedName("groqAdres")
    public String groqUrl = "https://api.groq.com/openai/v1/";

    /** Gemini's OpenAI-compatible endpoint. */
    @SerializedName("geminiAdres")
    public String geminiUrl = "https://generativelanguage.googleapis.com/v1beta/openai/";

    @SerializedName("elevenAdres")
    public String elevenUrl = "https://api.elevenlabs.io/v1/";

    @SerializedName("ollamaModeli")
    public String ollamaModel = "gemma3:4b";

    /**
     * Starts as a default instance, so get returns a usable object before load runs or when load
     * fails; load and save replace it.
     */
    private static Settings active = new Settings();

    public static Settings get() {
        return active;
    }

    /** Config value wins over the environment variable. */
    public String effectiveKey() {
        // isBlank means a key of only spaces counts as unset and the environment variable is
        // consulted; an unset variable yields an empty string, never null.
        if (key != null && !key.isBlank()) {
            return key.trim();
        }
        String env = System.getenv("GROQ_API_KEY");
        return env == null ? "" : env.trim();
    }

    public String effectiveGeminiKey() {
        if (geminiKey != null && !geminiKey.isBlank()) {
            return geminiKey.trim();
        }
        String env = System.getenv("GEMINI_API_KEY");
        return env == null ? "" : env.trim();
    }

    public boolean hasBrain() {
        // A local Ollama brain needs no key; any other brain counts once either the chat key or
        // the Gemini key resolves to non-empty, e.g. brain "bulut" with only GEMINI_API_KEY set
        // returns true.
        return BRAIN_OLLAMA.equals(brain) || !effectiveKey().isEmpty() || !effectiveGeminiKey().isEmpty();
    }

    public String effectiveElevenKey() {
        if (elevenKey != null && !elevenKey.isBlank()) {
            return elevenKey.trim();
        }
        String env = System.getenv("ELEVENLABS_API_KEY");
        return env == null ? "" : env.trim();
    }

    private static Path file() {
        // Resolved on every call, so each load or save asks the platform for the config directory
        // again.
        return AddonPlatform.I.configDir().resolve("araz_voice.json");
    }

    private static Gson gson() {
        // A new Gson per call; pretty printing writes one field per line.
        return new GsonBuilder().setPrettyPrinting().create();
    }

    public static void load() {
        try {
            // A missing file is created with defaults, and save also makes those defaults active.
            if (!Files.exists(file())) {
                save(new Settings());
                return;
            }
            // Fields absent from the JSON keep their initializer values, because Gson builds the
            // object through the implicit no-argument constructor.
            Settings read = gson().fromJson(Files.readString(file()), Settings.class);
            // fromJson returns null for an empty file, which is then handled like a missing one.
            if (read != null) {
                // Captured before repair, which changes geminiModel in place; e.g. a file naming
                // models/gemini-1.5-flash is moved to the default, differs from old, and the file
                // is rewritten.
                String old = read.geminiModel;
                active = read.repair();
                // Write the migration out, so the file says which model is actually in use.
                if (old != null && !old.equals(active.geminiModel)) {
                    ArazVoice.LOGGER.info("Gemini model updated from {} to {}.", old, active.geminiModel);
                    save(active);
                }
            } else {
                save(new Settings());
            }
        } catch (IOException | JsonParseException e) {
            // After a read or parse failure active keeps what it held before, which is the default
            // instance on first load, and the file is left as it was.
            ArazVoice.LOGGER.warn("Could not read araz_voice.json, using defaults.", e);
        }
    }

    /** Written to a temporary file first, then moved over the real one. */
    public static synchronized void save(Settings updated) {
        // repair mutates and returns the same object, so the caller's instance itself becomes
        // active; the settings screen edits Settings.get() directly and passes it back here.
        active = updated.repair();
        try {
            Path dest = file();
            // The temporary file sits beside the target, so the move stays within one directory.
            Path tmp = dest.resolveSibling("araz_voice.json.tmp");
            Files.writeString(tmp, gson().toJson(active));
            // REPLACE_EXISTING lets the move overwrite the existing config; without it the move
            // fails once the file exists.
            Files.move(tmp, dest, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            // active is already updated at this point, so the change holds for this session even
            // when it is not written.
            ArazVoice.LOGGER.warn("Could not write araz_voice.json.", e);
        }
    }

    /** Replaces missing or invalid values with the defaults. */
    private Settings repair() {
        // A fresh instance supplies the field initializers as defaults, so each default is defined
        // in one place.
        Settings defaults = new Settings();
        // The key fields are only null-checked, because a blank key means falling back to the
        // environment variable.
        if (key == null) key = defaults.key;
        if (chatModel == null || chatModel.isBlank()) chatModel = defaults.chatModel;
        if (geminiKey == null) geminiKey = defaults.geminiKey;
        // Retired ids are matched after trimming and dropping a leading models/ prefix, so
        // gemini-2.0-flash and models/gemini-2.0-flash are both replaced.
        if (geminiModel == null || geminiModel.isBlank()
                || RETIRED_GEMINI.contains(geminiModel.strip().replaceFirst("^models/", "")))
            geminiModel = defaults.geminiModel;
        if (transcriptionModel == null || transcriptionModel.isBlank()) transcriptionModel = defaults.transcriptionModel;
        if (ttsModel == null || ttsModel.isBlank()) ttsModel = defaults.ttsModel;
        if (ttsVoice == null || ttsVoice.isBlank()) ttsVoice = defaults.ttsVoice;
        // Only null is replaced here; SettingsScreen's label shows any unrecognised provider as
        // otomatik.
        if (ttsProvider == null) ttsProvider = defaults.ttsProvider;
        if (elevenKey == null) elevenKey = defaults.elevenKey;
        if (elevenVoice == null || elevenVoice.isBlank()) elevenVoice = defaults.elevenVoice;
        if (elevenModel == null || elevenModel.isBlank()) elevenModel = defaults.elevenModel;
        // Any value outside BRAINS, including one differing only in case, falls back to the
        // default brain.
        if (brain == null || !List.of(BRAINS).contains(brain)) brain = defaults.brain;
        if (ollamaUrl == null || ollamaUrl.isBlank()) ollamaUrl = defaults.ollamaUrl;
        if (groqUrl == null || groqUrl.isBlank()) groqUrl = defaults.groqUrl;
        if (geminiUrl == null || geminiUrl.isBlank()) geminiUrl = defaults.geminiUrl;
        if (elevenUrl == null || elevenUrl.isBlank()) elevenUrl = defaults.elevenUrl;
        if (ollamaModel == null || ollamaModel.isBlank()) ollamaModel = defaults.ollamaModel;
        return this;
    }
}
