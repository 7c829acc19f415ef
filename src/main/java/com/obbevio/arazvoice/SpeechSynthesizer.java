/*
 * Turns text into audio samples by trying speech providers in order on a two-thread daemon pool: a
 * remote ElevenLabs request that returns raw 16-bit PCM, a Groq WAV request for English only, and
 * finally the operating system's own voice run as an external process. synthesize builds the order
 * from Settings and skips any provider still in a cooldown. On each failure it records a cooldown
 * chosen by cooldownFor and reports the skip through the callback, unless the system simply lacks
 * a voice for the language. The system path writes the text to a temp file in a shared work
 * directory, runs PowerShell, say or espeak, and decodes the WAV they produce. Cooldowns,
 * languages with no system voice and the mac voice list live in static state shared by every call,
 * and forget clears only the cooldowns.
 */
package com.obbevio.arazvoice;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.obbevio.arazvoice.platform.AddonPlatform;

import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

/**
 * Seslendirme: metni sırayla ElevenLabs, Groq ya da bilgisayarın kendi sesiyle okutur.
 */
public final class SpeechSynthesizer {

    /** ElevenLabs — internetli, anahtar gerekir. */
    public static final String ELEVENLABS = "elevenlabs";
    /** Groq — internetli, yalnız İngilizce. */
    public static final String GROQ = "groq";
    /** Bilgisayarın kendi sesi — anahtarsız herkes için. */
    public static final String SYSTEM = "sistem";

    /** Yapılandırma ekranındaki sıralı seçim döngüsü ("otomatik" = ElevenLabs→Groq→sistem). */
    public static final String[] MODES = {
            "otomatik", ELEVENLABS, GROQ, SYSTEM,
    };

    /**
     * One client is shared by every ElevenLabs request; it sets only the connect timeout, and each
     * request sets its own overall timeout.
     */
    private static final HttpClient HTTP = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(10)).build();

    /**
     * Two daemon threads, so at most two syntheses run at once and queued work never keeps the JVM
     * alive at exit.
     */
    private static final ExecutorService WORKER = Executors.newFixedThreadPool(2, r -> {
        var t = new Thread(r, "araz-voice-seslendirici");
        t.setDaemon(true);
        return t;
    });

    /** Sağlayıcı → başarısızlık sonrası hangi zamana dek atlanacak (ms). */
    private static final Map<String, Long> COOLDOWNS = new ConcurrentHashMap<>();
    /** Bu PC'de sesi olmayan diller — bir kez dolar, yoklama atlanır. */
    private static final Map<String, Boolean> MISSING_ON_SYSTEM = new ConcurrentHashMap<>();

    /** ElevenLabs pcm_22050 ham çıkışı. */
    private static final int ELEVEN_SR = 22_050;

    /**
     * Windows sesleri: önce o dildeki WinRT sesi denenir; yoksa ya da hata verirse
     * SAPI sesine düşülür. O dilde hiç ses yoksa betik 3 ile çıkar.
     */
    private static final String WINDOWS_SCRIPT = """
            param([string]$dil, [string]$metinDosyasi, [string]$cikti)
            $ErrorActionPreference = 'Stop'
            $metin = [IO.File]::ReadAllText($metinDosyasi, [Text.Encoding]::UTF8)
            try {
              Add-Type -AssemblyName System.Runtime.WindowsRuntime
              $null = [Windows.Media.SpeechSynthesis.SpeechSynthesizer, Windows.Media.SpeechSynthesis, ContentType = WindowsRuntime]
              $null = [Windows.Storage.Streams.DataReader, Windows.Storage.Streams, ContentType = WindowsRuntime]
              $ses = [Windows.Media.SpeechSynthesis.SpeechSynthesizer]::AllVoices | ? { $_.Language -eq $dil -or $_.Language.StartsWith($dil + '-') } | Select-Object -First 1
              if ($ses) {
                $asTask = ([System.WindowsRuntimeSystemExtensions].GetMethods() | ? { $_.Name -eq 'AsTask' -and $_.GetParameters().Count -eq 1 -and $_.GetParameters()[0].ParameterType.Name -eq 'IAsyncOperation`1' })[0]
                function Bekle($op, [Type]$tip) { $t = $asTask.MakeGenericMethod($tip).Invoke($null, @($op)); if (-not $t.Wait(15000)) { exit 4 }; $t.Result }
                $s = New-Object Windows.Media.SpeechSynthesis.SpeechSynthesizer
                $s.Voice = $ses
                $akis = Bekle ($s.SynthesizeTextToStreamAsync($metin)) ([Windows.Media.SpeechSynthesis.SpeechSynthesisStream])
                $okuyucu = New-Object Windows.Storage.Streams.DataReader($akis.GetInputStreamAt(0))
                $n = [uint32]$akis.Size
                $null = Bekle ($okuyucu.LoadAsync($n)) ([uint32])
                $b = New-Object byte[] $n
                $okuyucu.ReadBytes($b)
                [IO.File]::WriteAllBytes($cikti, $b)
                exit 0
              }
            } catch { }
            Add-Type -AssemblyName System.Speech
            $sapi = New-Object System.Speech.Synthesis.SpeechSynthesizer
            $v = $sapi.GetInstalledVoices() | ? { $_.Enabled -and $_.VoiceInfo.Culture.TwoLetterISOLanguageName -eq $dil } | Select-Object -First 1
            if (-not $v) { exit 3 }
            $sapi.SelectVoice($v.VoiceInfo.Name)
            $bicim = New-Object System.Speech.AudioFormat.SpeechAudioFormatInfo(22050, [System.Speech.AudioFormat.AudioBitsPerSample]::Sixteen, [System.Speech.AudioFormat.AudioChannel]::Mono)
            $sapi.SetOutputToWaveFile($cikti, $bicim)
            $sapi.Speak($metin)
            $sapi.Dispose()
            exit 0
            """;

    /**
     * Created lazily by workDir() under the class lock and reused for every temp file, the voice
     * list and the Windows script.
     */
    private static Path workDir;
    /**
     * Read and set only inside the synchronized block; once it is true the script is not written
     * again in this process.
     */
    private static volatile boolean scriptWritten;
    /** say -v ? tek sefer; null = henüz denenmedi. */
    private static String macVoiceCache;

    private SpeechSynthesizer() {
    }

    /** Bu dil için denenecek sağlayıcıların sırası. */
    static List<String> order(String language) {
        var s = Settings.get();
        var order = new ArrayList<String>();
        // Otomatikte hepsi sırayla denenir; elle seçilmişse yalnız o.
        // Groq yalnız İngilizcede kullanılır.
        boolean oto = !List.of(ELEVENLABS, GROQ, SYSTEM)
                .contains(s.ttsProvider);
        // Any ttsProvider value other than the three names, including "otomatik" or an unknown
        // string, counts as automatic. A provider with an empty key is left out even when it is
        // chosen by hand.
        if ((oto || ELEVENLABS.equals(s.ttsProvider)) && !s.effectiveElevenKey().isEmpty())
            order.add(ELEVENLABS);
        if ((oto || GROQ.equals(s.ttsProvider)) && "en".equals(language) && !s.effectiveKey().isEmpty())
            order.add(GROQ);
        // Example: provider "groq" with language "de" gives an empty list, so synthesize fails
        // with "no speech provider".
        if (oto || SYSTEM.equals(s.ttsProvider)) order.add(SYSTEM);
        return order;
    }

    /** Metni seslendirir. Arka planda koşar; sesi veren bir future döner. */
    public static CompletableFuture<SpeechAudio> synthesize(String text, String language, Consumer<Skipped> onSkipped) {
        // Runs on WORKER, not the common pool, and returns the first audio that succeeds;
        // otherwise it rethrows the last error.
        return CompletableFuture.supplyAsync(() -> {
            var order = order(language);
            // This is the error when the list is empty or every provider is cooling down, so the
            // future never completes with null.
            RuntimeException last = new IllegalStateException("no speech provider");
            for (var provider : order) {
                var until = COOLDOWNS.get(provider);
                // A cooldown of Long.MAX_VALUE never runs out, so that provider is skipped for the
                // rest of the process unless forget() clears it.
                if (until != null && System.currentTimeMillis() < until) continue;
                try {
                    SpeechAudio audio = switch (provider) {
                        case ELEVENLABS -> elevenLabs(text, language);
                        case GROQ -> groq(text);
                        // Any name other than the first two lands here, and order only ever adds
                        // SYSTEM besides them.
                        default -> system(text, language);
                    };
                    ArazVoice.LOGGER.info("Araz was voiced by {} ({}, {} s).",
                            provider, language, String.format(Locale.ROOT, "%.1f",
                                    (double) audio.samples().length / audio.sr()));
                    return audio;
                } catch (RuntimeException e) {
                    // Unwraps the CompletionException from elevenRequest or from join() in groq,
                    // so cooldownFor sees the real cause, such as a GroqException with its HTTP
                    // code.
                    var cause = e instanceof CompletionException && e.getCause() != null ? e.getCause() : e;
                    // Hatanın türüne göre sağlayıcı bir süre atlanır.
                    long cooldown = cooldownFor(provider, cause);
                    // Long.MAX_VALUE is stored unchanged, because adding it to the current time
                    // would overflow into a negative deadline that has already passed.
                    COOLDOWNS.put(provider, cooldown == Long.MAX_VALUE
                            ? Long.MAX_VALUE : System.currentTimeMillis() + cooldown);
                    ArazVoice.LOGGER.info("Speech provider {} skipped: {}",
                            provider, cause.getMessage());
                    // O dilde ses olmaması kullanıcıya bildirilmez.
                    if (!(cause instanceof NoVoiceForLanguage))
                        onSkipped.accept(new Skipped(provider, String.valueOf(cause.getMessage())));
                    // Keeps the exception as thrown, not the unwrapped cause, so the future fails
                    // with what the provider raised.
                    last = e;
                }
            }
            throw last;
        }, WORKER);
    }

    /** Vermeyen sağlayıcı ne kadar atlansın — neye yandığına göre (ms). */
    private static long cooldownFor(String provider, Throwable cause) {
        // O dili vermiyor — beklemeye gerek yok, sonraki seste yine sorulur.
        if (cause instanceof NoVoiceForLanguage) return 0;
        // ElevenLabs HTTP errors are thrown as GroqException as well (see elevenLabs), so these
        // codes govern both remote providers.
        if (cause instanceof GroqClient.GroqException g) return switch (g.code) {
            // Yanlış/yetkisiz anahtar — bir daha denenmez.
            case 401, 403 -> Long.MAX_VALUE;
            // Kota.
            case 429 -> TimeUnit.MINUTES.toMillis(10);
            // Diğer hatalar.
            default -> TimeUnit.MINUTES.toMillis(5);
        };
        // For other failures the system voice waits 10 minutes, and a remote provider with a
        // non-HTTP failure, such as a network error, waits 1 minute.
        if (SYSTEM.equals(provider)) return TimeUnit.MINUTES.toMillis(10);
        return TimeUnit.MINUTES.toMillis(1);
    }

    /** Tüm bekleme sürelerini sıfırlar. */
    public static void forget() {
        // Only cooldowns are cleared; languages in MISSING_ON_SYSTEM stay marked, and the cached
        // mac voice list remains.
        COOLDOWNS.clear();
    }

    private static SpeechAudio groq(String text) {
        // join() blocks this worker thread, and its failure arrives as a CompletionException that
        // synthesize unwraps.
        var wav = GroqClient.synthesize(text).join();
        return fromWav(wav);
    }

    // ---------------------------------------------------------------------------
    // ElevenLabs
    // ---------------------------------------------------------------------------

    /**
     * Sistemde o dil için ses yok. Sağlayıcıya bekleme süresi koymaz, kullanıcıya
     * bildirilmez.
     */
    private static final class NoVoiceForLanguage extends RuntimeException {
        /**
         * synthesize and cooldownFor recognise this type, giving it no cooldown and no skip
         * report.
         */
        NoVoiceForLanguage(String language) {
            super("this computer has no voice for '" + language + "'");
        }
    }

    /** ElevenLabs ham çıkışını alır. Ses bulunamazsa başka bir sesle bir kez daha dener. */
    private static SpeechAudio elevenLabs(String text, String language) {
        var s = Settings.get();
        var response = elevenRequest(text, language, s.elevenVoice);
        // On a 404 or a voice_not_found body, a replacement is looked up once. If that is null or
        // the same voice, the first response stands and is checked below.
        if (response.statusCode() == 404 || body(response).contains("voice_not_found")) {
            var replacement = findElevenVoice();
            if (replacement != null && !replacement.equals(s.elevenVoice)) {
                ArazVoice.LOGGER.info("ElevenLabs voice {} not found, using {}.",
                        s.elevenVoice, replacement);
                // The replacement is written into the shared settings and saved, so later calls
                // send it directly.
                s.elevenVoice = replacement;
                Settings.save(s);
                response = elevenRequest(text, language, replacement);
            }
        }
        // Integer division makes any 2xx a success; for example, 401 / 100 = 4, so it throws with
        // the status that cooldownFor reads.
        if (response.statusCode() / 100 != 2) {
            throw new GroqClient.GroqException("ElevenLabs", response.statusCode(),
                    elevenError(body(response)));
        }
        var raw = response.body(); // 16-bit LE mono, ELEVEN_SR
        var bb = ByteBuffer.wrap(raw).order(ByteOrder.LITTLE_ENDIAN);
        // Two bytes per sample; an odd trailing byte is dropped.
        var samples = new float[raw.length / 2];
        for (int i = 0; i < samples.length; i++)
            samples[i] = bb.getShort(i * 2) / 32768f;
        return new SpeechAudio(samples, ELEVEN_SR);
    }

    /**
     * Posts JSON with text, model and language to the voice's endpoint and asks for raw 22,050 Hz
     * PCM, which matches ELEVEN_SR.
     */
    private static HttpResponse<byte[]> elevenRequest(String text, String language, String voiceId) {
        var s = Settings.get();
        var body = new JsonObject();
        body.addProperty("text", text);
        body.addProperty("model_id", s.elevenModel);
        body.addProperty("language_code", language);
        // elevenUrl is joined without a separator, so it must end with a slash.
        var request = HttpRequest.newBuilder(URI.create(
                        s.elevenUrl + "text-to-speech/" + voiceId + "?output_format=pcm_22050"))
                .timeout(Duration.ofSeconds(30))
                .header("xi-api-key", s.effectiveElevenKey())
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(body.toString(), StandardCharsets.UTF_8))
                .build();
        try {
            return HTTP.send(request, HttpResponse.BodyHandlers.ofByteArray());
        } catch (IOException e) {
            // Wrapping it in CompletionException lets it pass as a RuntimeException to synthesize,
            // which unwraps it.
            throw new CompletionException(e);
        } catch (InterruptedException e) {
            // Restores the interrupt flag before failing, so the worker thread keeps its
            // interrupted status.
            Thread.currentThread().interrupt();
            throw new CompletionException(e);
        }
    }

    /** İlk erkek sesini döner; yoksa ilk sesi. */
    private static String findElevenVoice() {
        // Lists the account's voices. Any failure, non-2xx status or unexpected JSON yields null,
        // and elevenLabs then keeps its original response.
        var request = HttpRequest.newBuilder(URI.create(Settings.get().elevenUrl + "voices"))
                .timeout(Duration.ofSeconds(20))
                .header("xi-api-key", Settings.get().effectiveElevenKey())
                .GET().build();
        try {
            var response = HTTP.send(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
            if (response.statusCode() / 100 != 2) return null;
            JsonArray voices = JsonParser.parseString(response.body()).getAsJsonObject()
                    .getAsJsonArray("voices");
            String first = null;
            for (JsonElement e : voices) {
                var v = e.getAsJsonObject();
                String id = v.get("voice_id").getAsString();
                // The first id is kept as the fallback while the loop looks for a voice labelled
                // male.
                if (first == null) first = id;
                var labels = v.has("labels") && v.get("labels").isJsonObject() ? v.getAsJsonObject("labels") : null;
                if (labels != null && labels.has("gender") && "male".equals(labels.get("gender").getAsString()))
                    return id;
            }
            return first;
        } catch (IOException | RuntimeException e) {
            return null;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return null;
        }
    }

    /**
     * Decodes the whole body as UTF-8; it is used both for the voice_not_found check and for error
     * messages.
     */
    private static String body(HttpResponse<byte[]> response) {
        return new String(response.body(), StandardCharsets.UTF_8);
    }

    /** ElevenLabs hata gövdesinden okunur mesajı çıkarır, 200 karaktere kısaltır. */
    private static String elevenError(String body) {
        String message = body;
        try {
            // detail may be an object with a message or a plain string. A missing detail, another
            // shape or non-JSON text throws here and leaves the raw body as the message.
            var detail = JsonParser.parseString(body).getAsJsonObject().get("detail");
            message = detail.isJsonObject() && detail.getAsJsonObject().has("message")
                    ? detail.getAsJsonObject().get("message").getAsString() : detail.getAsString();
        } catch (RuntimeException ignored) {
        }
        // Example: a 250-character message becomes its first 200 characters plus an ellipsis.
        return message.length() > 200 ? message.substring(0, 200) + "…" : message;
    }

    // ---------------------------------------------------------------------------
    // İşletim sisteminin kendi sesi — anahtarsız herkes için son çare.
    // ---------------------------------------------------------------------------

    private static synchronized Path workDir() throws IOException {
        // Lives at araz_voice/ses under the platform's configuration directory and is created on
        // first use.
        if (workDir == null)
            workDir = Files.createDirectories(AddonPlatform.I.configDir().resolve("araz_voice").resolve("ses"));
        return workDir;
    }

    private static SpeechAudio system(String text, String language) {
        // A language already known to have no voice fails at once, without starting a process.
        if (MISSING_ON_SYSTEM.containsKey(language)) throw new NoVoiceForLanguage(language);

        var os = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
        Path textFile = null, wav = null;
        try {
            var dir = workDir();
            // Each call gets its own temp file names, so the two worker threads can run side by
            // side without sharing files.
            textFile = Files.createTempFile(dir, "metin", ".txt");
            wav = Files.createTempFile(dir, "ses", ".wav");
            Files.writeString(textFile, text, StandardCharsets.UTF_8);

            List<String> command;
            if (os.contains("win")) {
                var script = dir.resolve("seslendir.ps1");
                // Written once per process, under the lock so no worker starts a half-written
                // script; a failed write is tried again on the next call.
                synchronized (SpeechSynthesizer.class) {
                    if (!scriptWritten) {
                        // The leading byte order mark lets PowerShell read the script as UTF-8.
                        Files.writeString(script, "\ufeff" + WINDOWS_SCRIPT, StandardCharsets.UTF_8);
                        scriptWritten = true;
                    }
                }
                // The arguments after the script are language, text file and output WAV, in the
                // order the script's param block expects.
                command = List.of("powershell", "-NoProfile", "-NonInteractive",
                        "-ExecutionPolicy", "Bypass", "-File", script.toString(),
                        language, textFile.toString(), wav.toString());
            } else if (os.contains("mac")) {
                var voice = macVoice(language);
                // No voice for the language on this Mac: it is recorded as missing and not tried
                // again.
                if (voice == null) throw markMissing(language);
                // Asks say for a WAV file with 16-bit little-endian samples at 22,050 Hz.
                command = List.of("say", "-v", voice, "-f", textFile.toString(),
                        "-o", wav.toString(), "--file-format=WAVE", "--data-format=LEI16@22050");
            } else {
                // espeak-ng zh için cmn ister; pt varyantı pt-br.
                var voice = switch (language) {
                    case "zh" -> "cmn";
                    case "pt" -> "pt-br";
                    default -> language;
                };
                // espeak() throws IllegalStateException when neither binary is on PATH, and that
                // failure gets the 10-minute system cooldown.
                command = List.of(espeak(), "-v", voice, "-f", textFile.toString(), "-w", wav.toString());
            }

            int exit = run(command);
            // Exit code 3 is the script's signal for no voice in the language, and it marks the
            // language as missing.
            if (exit == 3) throw markMissing(language);
            var data = Files.readAllBytes(wav);
            // Çok kısa dosya ses içermez — başarısızlık sayılır.
            if (exit != 0 || data.length < 100) throw new IllegalStateException("system voice failed (exit " + exit + ")");
            return fromWav(data);
        } catch (IOException e) {
            throw new IllegalStateException("system voice failed: " + e.getMessage(), e);
        } finally {
            // Temp files are removed on success and failure alike; a null path, left when creation
            // failed, is ignored.
            delete(textFile);
            delete(wav);
        }
    }

    /**
     * The exception is returned, not thrown, so callers can write throw markMissing(...).
     */
    private static NoVoiceForLanguage markMissing(String language) {
        MISSING_ON_SYSTEM.put(language, true);
        return new NoVoiceForLanguage(language);
    }

    /**
     * Holds voice names found per language; misses are not stored here but recorded through
     * markMissing.
     */
    private static final Map<String, String> MAC_VOICES = new ConcurrentHashMap<>();

    /** &lt;dil&gt;_ önekine bakar; yoksa null (o ses bu PC'de yok). */
    private static synchronized String macVoice(String language) throws IOException {
        // Synchronized, so only one thread runs say -v ? and fills macVoiceCache.
        var cached = MAC_VOICES.get(language);
        if (cached != null) return cached;
        if (macVoiceCache == null) {
            var voiceList = workDir().resolve("sesler.txt");
            var process = new ProcessBuilder("say", "-v", "?")
                    .redirectErrorStream(true).redirectOutput(voiceList.toFile()).start();
            try {
                // The process gets 10 seconds; a timeout or interrupt fails this call without
                // marking the cache or the language, so a later call tries again.
                if (!process.waitFor(10, TimeUnit.SECONDS)) {
                    process.destroyForcibly();
                    throw new IOException("the voice list timed out");
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                process.destroyForcibly();
                throw new InterruptedIOException("the voice list was interrupted");
            }
            macVoiceCache = Files.readString(voiceList, StandardCharsets.UTF_8);
        }
        // Each line is expected to hold a name, then a locale, then a # comment; the comment is
        // cut off and the last token is treated as the locale. Example: "Alex  en_US  # Hello"
        // gives parts [Alex, en_US], which matches "en" and returns "Alex". Multi-word names are
        // rejoined from every token but the last.
        for (var line : macVoiceCache.split("\n")) {
            var parts = line.split("#", 2)[0].trim().split("\\s+");
            if (parts.length >= 2 && parts[parts.length - 1].toLowerCase(Locale.ROOT).startsWith(language + "_")) {
                var voice = String.join(" ", Arrays.copyOf(parts, parts.length - 1));
                MAC_VOICES.put(language, voice);
                return voice;
            }
        }
        return null;
    }

    private static String espeak() {
        // espeak-ng is preferred. Only the bare name is returned, so the process builder resolves
        // it through PATH again.
        for (var name : new String[]{"espeak-ng", "espeak"}) {
            for (var dir : System.getenv().getOrDefault("PATH", "").split(File.pathSeparator)) {
                if (Files.isExecutable(Path.of(dir, name))) return name;
            }
        }
        throw new IllegalStateException("espeak-ng is not installed");
    }

    /**
     * Returns the exit code; the capped wait keeps a hung voice engine from holding a worker
     * thread.
     */
    private static int run(List<String> command) throws IOException {
        // Çıktı atılır; 20 sn içinde bitmezse süreç öldürülür ve -1 döner.
        var process = new ProcessBuilder(command)
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        try {
            if (!process.waitFor(20, TimeUnit.SECONDS)) {
                process.destroyForcibly();
                return -1;
            }
            return process.exitValue();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            process.destroyForcibly();
            return -1;
        }
    }

    /**
     * Deletion errors are ignored, so cleanup never hides the synthesis result or its error.
     */
    private static void delete(Path path) {
        if (path != null) {
            try {
                Files.deleteIfExists(path);
            } catch (IOException ignored) {
            }
        }
    }

    private static SpeechAudio fromWav(byte[] wav) {
        // readWav reports the sample rate through this one-element array.
        var rate = new int[1];
        var samples = AudioOutput.readWav(wav, rate);
        // Null or empty samples count as failure, so no provider ever yields empty audio.
        if (samples == null || samples.length == 0)
            throw new IllegalStateException("audio could not be read");
        return new SpeechAudio(samples, rate[0]);
    }

    /** Ham sentez çıktısı — örnekler ve örnekleme hızı. */
    public record SpeechAudio(float[] samples, int sr) {
    }

    /** Atlanan sağlayıcı ve nedeni. */
    public static final class Skipped extends RuntimeException {
        /**
         * Holds one of the provider names that synthesize tries; the reason is carried as the
         * exception message.
         */
        public final String provider;

        Skipped(String provider, String reason) {
            super(reason);
            this.provider = provider;
        }
    }
}
