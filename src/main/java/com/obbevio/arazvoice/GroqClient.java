package com.obbevio.arazvoice;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.annotations.SerializedName;

import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

public final class GroqClient {
	private GroqClient() {}

	private static final HttpClient HTTP = HttpClient.newBuilder()
			.connectTimeout(Duration.ofSeconds(10))
			.build();

	/** Sağlayıcı hatası: özlü mesaj, hatayı veren taraf ve hata türüyle. */
	public static final class GroqException extends RuntimeException {
		/** HTTP durum kodu; 0 bağlantı hatasını gösterir. */
		public final int code;
		/** Hatayı veren taraf: "Groq", "Gemini" ya da "Ollama". */
		public final String source;
		/** Hata gövdesindeki metinsel tür (code/status/type); yoksa null. */
		public final String kind;

		GroqException(int code, String message) { this(GROQ, code, message); }
		GroqException(String source, int code, String message) {
			this(source, code, message, null);
		}
		GroqException(String source, int code, String message, String kind) {
			super(message);
			this.code = code;
			this.source = source;
			this.kind = kind;
		}

		/** Model, zorunlu JSON biçimine uymayan bir yanıt mı üretti? */
		public boolean jsonValidationFailed() {
			String message = String.valueOf(getMessage()).toLowerCase(Locale.ROOT);
			return code == 400 && ("json_validate_failed".equals(kind)
					|| message.contains("failed to validate json"));
		}

		/** Yanıt token sınırında kesildi ya da filtre dışı bir nedenle boş mu döndü? */
		public boolean wasCutShort() {
			return TRUNCATED.equals(kind);
		}

		/**
		 * İstenen model sağlayıcıda artık yok mu (kaldırılmış, devre dışı, desteklenmiyor)?
		 * true ise yeniden denemek işe yaramaz.
		 */
		public boolean modelMissing() {
			String message = String.valueOf(getMessage()).toLowerCase(Locale.ROOT);
			String lowerKind = kind == null ? "" : kind.toLowerCase(Locale.ROOT);
			boolean notFound = code == 404 || code == 400;
			return notFound && (message.contains("no longer available")
					|| message.contains("decommissioned") || message.contains("deprecated")
					|| lowerKind.contains("model_not_found")
					|| lowerKind.contains("model_decommissioned")
					|| (message.contains("model") && (message.contains("not found")
							|| message.contains("does not exist")
							|| message.contains("is not supported"))));
		}
	}

	/** Tek bir sohbet mesajı; rolü ve içeriğiyle gönderilir. */
	public record ChatMessage(
			@SerializedName("rol") String role,
			@SerializedName("icerik") String content
	) {
		@SerializedName("rol")
		public String role() {
			return role;
		}

		@SerializedName("icerik")
		public String content() {
			return content;
		}
	}

	public static CompletableFuture<String> chat(List<ChatMessage> messages) {
		return chat(messages, false);
	}

	/**
	 * Defaults to a 300 token limit and no short system message.
	 */
	public static CompletableFuture<String> chat(List<ChatMessage> messages, boolean json) {
		return chat(messages, new ChatOptions(json, null, 300));
	}

	/** Sohbet çağrısı seçenekleri: JSON kipi, yerel model için kısa sistem mesajı ve token üst sınırı. */
	public record ChatOptions(boolean json, String shortSystem, int maxTokens) {}

	/**
	 * Order is Groq, then Gemini, then Ollama. A cloud provider is listed only if its key is
	 * non-empty. "ollama" drops both cloud providers and "bulut" drops Ollama. If both are
	 * dropped, the list is empty and attempt fails at once with a 429 "rate limit" error.
	 */
	public static CompletableFuture<String> chat(List<ChatMessage> messages, ChatOptions options) {
		var settings = Settings.get();
		List<String> order = new ArrayList<>();
		if (!"ollama".equals(settings.brain)) {
			if (!settings.effectiveKey().isEmpty()) order.add(GROQ);
			if (!settings.effectiveGeminiKey().isEmpty()) order.add(GEMINI);
		}
		if (!"bulut".equals(settings.brain)) order.add(OLLAMA);
		return attempt(order, 0, messages, options, null);
	}

	/** Beklemede olmayan, kullanılabilir bir sağlayıcı var mı? */
	public static boolean brainReady() {
		// Mirrors the provider selection in chat, so true means chat has at least one provider it
		// will not skip for a cooldown.
		Settings settings = Settings.get();
		long now = System.currentTimeMillis();
		boolean cloud = !"ollama".equals(settings.brain);
		if (cloud && !settings.effectiveKey().isEmpty()
				&& COOLDOWNS.getOrDefault(GROQ, 0L) <= now) return true;
		if (cloud && !settings.effectiveGeminiKey().isEmpty()
				&& COOLDOWNS.getOrDefault(GEMINI, 0L) <= now) return true;
		return !"bulut".equals(settings.brain) && COOLDOWNS.getOrDefault(OLLAMA, 0L) <= now;
	}

	/**
	 * Sağlayıcıları sırayla dener; beklemede olanları atlar. Hiçbiri yanıt vermezse ilk hata döner;
	 * hiç hata yoksa atlanan sağlayıcının kayıtlı nedeni ya da bir rate limit hatası kullanılır.
	 */
	private static CompletableFuture<String> attempt(List<String> order, int i,
			List<ChatMessage> messages, ChatOptions options, Throwable last) {
		// Providers still cooling down are skipped without a request. Only the first skipped
		// provider's stored error is kept, and only when no earlier error exists.
		while (i < order.size() && COOLDOWNS.getOrDefault(order.get(i), 0L) > System.currentTimeMillis()) {
			if (last == null) {
				String name = order.get(i);
				last = COOLDOWN_ERRORS.getOrDefault(name, new GroqException(name, 429, "rate limit"));
			}
			i++;
		}
		if (i >= order.size()) {
			// With no request made at all, the caller still gets a concrete reason. That is the
			// first skipped provider's stored error, or a generic 429.
			return CompletableFuture.failedFuture(last != null ? last : new GroqException(429, "rate limit"));
		}
		final String name = order.get(i);
		final int next = i + 1;
		final Throwable previous = last;
		CompletableFuture<String> call;
		// A synchronous throw while building the request is turned into a failed future, so it
		// falls through to the next provider like any network error.
		try {
			call = chatWithJsonFallback(name, messages, options);
		} catch (RuntimeException eager) {
			call = CompletableFuture.failedFuture(eager);
		}
		// handle returns a nested future and thenCompose flattens it. This lets the error branch
		// start another async attempt instead of only mapping a value.
		return call.handle((v, e) -> {
			if (e == null) {
				// Yanıt bir yedek sağlayıcıdan geldiyse düşüşü bildir.
				if (!name.equals(order.get(0)) && previous != null) {
					onFallback.accept(name, previous);
				}
				return CompletableFuture.completedFuture(v);
			}
			Throwable cause = e instanceof CompletionException && e.getCause() != null ? e.getCause() : e;
			// A rate limit skips this provider for 60 seconds. Other errors set no cooldown, so
			// the next chat call tries the provider again.
			if (cause instanceof GroqException g && g.code == 429) {
				waitFor(name, System.currentTimeMillis() + 60_000L, g);
			} else if (cause instanceof GroqException g
					&& (g.code == 401 || g.code == 403)) {
				// Anahtar ya da yetki sorunu yeniden denemekle geçmez; kalıcı beklemeye al ve kullanıcıya söyle.
				waitFor(name, Long.MAX_VALUE, g);
				reportKeyError.accept(g);
			} else if (cause instanceof GroqException g && !OLLAMA.equals(name) && g.modelMissing()) {
				// Model sağlayıcıda artık yok; kalıcı beklemeye al ve kullanıcıyı güncellemeye çağır.
				waitFor(name, Long.MAX_VALUE, g);
				modelMissing.accept(g, modelName(name));
			}
			ArazVoice.LOGGER.info("Brain ({}) could not reply: {}", name, cause.getMessage());
			// The first failure in the chain is what the caller finally sees, not the last one.
			Throwable reason = previous != null ? previous : cause;
			return next < order.size() ? attempt(order, next, messages, options, reason)
					: CompletableFuture.<String>failedFuture(reason);
		}).thenCompose(f -> f);
	}

	private static void waitFor(String name, long until, GroqException cause) {
		// The error is stored alongside the deadline so a later skip can report why this provider
		// is unavailable.
		COOLDOWNS.put(name, until);
		COOLDOWN_ERRORS.put(name, cause);
	}

	/** Sağlayıcının kullandığı model adı. */
	private static String modelName(String name) {
		Settings settings = Settings.get();
		return GEMINI.equals(name) ? settings.geminiModel
				: OLLAMA.equals(name) ? settings.ollamaModel : settings.chatModel;
	}

	/**
	 * Bir sağlayıcıdan yanıt alır. Zorunlu JSON kipinde doğrulama başarısız olursa bir kez biçim
	 * zorlamadan yeniden dener (Gemini'ye biçim zaten zorlanmaz).
	 */
	private static CompletableFuture<String> chatWithJsonFallback(String name,
			List<ChatMessage> messages, ChatOptions options) {
		// Truncation retry runs inside the JSON fallback. One provider may therefore make up to
		// four requests: forced JSON, forced JSON with more tokens, free format, and free format
		// with more tokens.
		var forcedPass = chatWithTruncationRetry(name, messages, options);
		if (!options.json() || GEMINI.equals(name)) return forcedPass;
		return forcedPass.handle((v, e) -> {
			if (e == null) return CompletableFuture.completedFuture(v);
			Throwable cause = e instanceof CompletionException && e.getCause() != null ? e.getCause() : e;
			// Only a JSON validation failure is retried here. Every other error propagates
			// unchanged to attempt.
			if (!(cause instanceof GroqException g) || !g.jsonValidationFailed()) {
				return CompletableFuture.<String>failedFuture(cause);
			}
			ArazVoice.LOGGER.info("Brain ({}) failed JSON validation; retrying once without forcing the format.", name);
			try {
				return chatWithTruncationRetry(name, messages, new ChatOptions(false, options.shortSystem(),
						options.maxTokens()));
			} catch (RuntimeException eager) {
				return CompletableFuture.<String>failedFuture(eager);
			}
		}).thenCompose(f -> f);
	}

	/** Yanıt yarım ya da boş kalırsa bir kez daha yüksek token sınırıyla yeniden dener. */
	private static CompletableFuture<String> chatWithTruncationRetry(String name,
			List<ChatMessage> messages, ChatOptions options) {
		var firstPass = chatOnce(name, messages, options);
		// A limit at or above 2048 gets no retry. This also keeps the retried call, which already
		// uses 2048, from retrying again.
		if (options.maxTokens() >= TRUNCATED_RETRY_TOKENS) return firstPass;
		return firstPass.handle((v, e) -> {
			if (e == null) return CompletableFuture.completedFuture(v);
			Throwable cause = e instanceof CompletionException && e.getCause() != null ? e.getCause() : e;
			// Only errors tagged TRUNCATED are retried. Filtered empty replies and HTTP errors are
			// not.
			if (!(cause instanceof GroqException g) || !g.wasCutShort()) {
				return CompletableFuture.<String>failedFuture(cause);
			}
			ArazVoice.LOGGER.info("Brain ({}) reply was cut short ({}); retrying once with a {} token limit.",
					name, g.getMessage(), TRUNCATED_RETRY_TOKENS);
			try {
				return chatOnce(name, messages, new ChatOptions(options.json(), options.shortSystem(),
						TRUNCATED_RETRY_TOKENS));
			} catch (RuntimeException eager) {
				return CompletableFuture.<String>failedFuture(eager);
			}
		}).thenCompose(f -> f);
	}

	/** Model muhakeme yapan (düşünen) bir model mi? Gemini'de 2.5-flash dışındakiler öyle sayılır. */
	private static boolean isThinkingModel(String name, String model) {
		// A "models/" prefix is removed first, so "models/gemini-2.5-flash" and "gemini-2.5-flash"
		// are treated alike.
		String m = model.toLowerCase(Locale.ROOT).replaceFirst("^models/", "");
		// For Gemini, every model not starting with gemini-2.5-flash counts as thinking, including
		// unknown future names.
		if (GEMINI.equals(name)) return !m.startsWith("gemini-2.5-flash");
		return m.startsWith("openai/") || m.startsWith("qwen/")
				|| m.contains("gpt-oss") || m.contains("qwen3")
				|| m.contains("deepseek-r1") || m.contains("think") || m.contains("magistral");
	}

	/** Sağlayıcı adları. */
	public static final String GROQ = "Groq";
	public static final String GEMINI = "Gemini";
	public static final String OLLAMA = "Ollama";

	/** 401/403 hatasında çağrılır. */
	public static volatile Consumer<GroqException> reportKeyError = e -> {};
	/** Yanıt bir yedek sağlayıcıdan geldiğinde, sağlayıcı adı ve önceki hatayla çağrılır. */
	public static volatile BiConsumer<String, Throwable> onFallback = (name, cause) -> {};
	/** Model sağlayıcıda bulunamadığında, hata ve model adıyla çağrılır. */
	public static volatile BiConsumer<GroqException, String> modelMissing = (cause, name) -> {};

	/** Sağlayıcı başına beklemenin bittiği zaman (ms). */
	private static final Map<String, Long> COOLDOWNS = new ConcurrentHashMap<>();
	/** Beklemeye alınma nedeni; atlanan sağlayıcının hatası olarak kullanılır. */
	private static final Map<String, GroqException> COOLDOWN_ERRORS = new ConcurrentHashMap<>();

	/**
	 * This is the only way to lift the permanent cooldowns set for key errors and missing models.
	 */
	public static void clearCooldowns() {
		COOLDOWNS.clear();
		COOLDOWN_ERRORS.clear();
	}

	/** Yarım ya da boş kalan yanıtın hata türü. */
	private static final String TRUNCATED = "araz_yarim";
	/** Düşünen modeller muhakemeye de token harcadığı için en az bu kadar token tanınır. */
	private static final int THINKING_MIN_TOKENS = 1024;
	/**
	 * Must stay above THINKING_MIN_TOKENS, or the truncation retry would ask thinking models for
	 * less than their minimum.
	 */
	private static final int TRUNCATED_RETRY_TOKENS = 2048;

	private static CompletableFuture<String> chatOnce(String name, List<ChatMessage> messages,
			ChatOptions options) {
		var settings = Settings.get();
		var json = options.json();
		boolean gemini = GEMINI.equals(name);
		boolean local = OLLAMA.equals(name);
		String model = gemini ? settings.geminiModel : local ? settings.ollamaModel : settings.chatModel;
		var body = new JsonObject();
		body.addProperty("model", model);
		body.addProperty("temperature", 0.9);
		// Thinking models get at least 1024 tokens. For example, the default 300 becomes 1024,
		// while 1500 stays 1500.
		int budget = isThinkingModel(name, model)
				? Math.max(options.maxTokens(), THINKING_MIN_TOKENS) : options.maxTokens();
		body.addProperty("max_tokens", budget);
		if (gemini) {
			// 2.5-flash'ta muhakeme kapatılabilir; diğer modellerde düşük tutulur.
			String bareModel = model.replaceFirst("^models/", "");
			body.addProperty("reasoning_effort", bareModel.startsWith("gemini-2.5-flash") ? "none" : "low");
		} else if (model.startsWith("openai/")) {
			body.addProperty("reasoning_effort", "low");
		} else if (model.startsWith("qwen/")) {
			// Muhakeme yanıt içeriğinden gizlenir.
			body.addProperty("reasoning_format", "hidden");
		}
		var array = new JsonArray();
		// The body is built by hand with the keys "role" and "content". The @SerializedName keys
		// on ChatMessage do not apply here.
		for (int m = 0; m < messages.size(); m++) {
			var message = messages.get(m);
			var entry = new JsonObject();
			entry.addProperty("role", message.role());
			// Yerel modelde ilk sistem mesajının yerine, verilmişse kısa sürümü gider.
			boolean useShort = local && m == 0 && options.shortSystem() != null && "system".equals(message.role());
			entry.addProperty("content", useShort ? options.shortSystem() : message.content());
			array.add(entry);
		}
		body.add("messages", array);
		if (json && !gemini) {
			// Gemini'ye JSON biçimi zorlanmaz.
			var format = new JsonObject();
			format.addProperty("type", "json_object");
			body.add("response_format", format);
		}
		HttpRequest.Builder builder;
		if (gemini) {
			builder = HttpRequest.newBuilder(URI.create(settings.geminiUrl + "chat/completions"))
					.timeout(Duration.ofSeconds(30))
					.header("Authorization", "Bearer " + settings.effectiveGeminiKey());
		} else if (local) {
			// Yerel model anahtarsız ve yavaş olabileceği için uzun zaman aşımıyla çağrılır.
			String base = settings.ollamaUrl.endsWith("/") ? settings.ollamaUrl : settings.ollamaUrl + "/";
			builder = HttpRequest.newBuilder(URI.create(base + "chat/completions"))
					.timeout(Duration.ofSeconds(120));
		} else {
			builder = request("chat/completions");
		}
		var request = builder
				.header("Content-Type", "application/json")
				.POST(HttpRequest.BodyPublishers.ofString(body.toString(), StandardCharsets.UTF_8))
				.build();
		var result = HTTP.sendAsync(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8))
				.thenApply(response -> content(name, requireOk(name, response)));
		if (!local) return result;
		// Bağlantı hatasını anlaşılır bir Ollama hatasına çevir.
		return result.exceptionally(e -> {
			Throwable cause = e instanceof CompletionException && e.getCause() != null ? e.getCause() : e;
			// HTTP errors already carry their status and are rethrown as they are. Only transport
			// failures become code 0.
			if (cause instanceof GroqException g) throw g;
			throw new GroqException(OLLAMA, 0, "Ollama is not running: " + cause.getClass().getSimpleName());
		});
	}

	/** Ollama modelini önceden belleğe yükler ve bir süre sıcak tutar. */
	public static void warmUpOllama() {
		var settings = Settings.get();
		// OpenAI uyumlu /v1 önekini atıp Ollama'nın kendi API'sine ulaş.
		String base = settings.ollamaUrl.replaceFirst("/v1/?$", "");
		var body = new JsonObject();
		body.addProperty("model", settings.ollamaModel);
		// Requesting a generate call with no prompt only loads the model. keep_alive holds it in
		// memory for 30 minutes.
		body.addProperty("keep_alive", "30m");
		var request = HttpRequest.newBuilder(URI.create(base + "/api/generate"))
				.timeout(Duration.ofSeconds(180))
				.header("Content-Type", "application/json")
				.POST(HttpRequest.BodyPublishers.ofString(body.toString(), StandardCharsets.UTF_8))
				.build();
		HTTP.sendAsync(request, HttpResponse.BodyHandlers.discarding()).whenComplete((r, e) ->
				ArazVoice.LOGGER.info("Ollama model {}: {}", settings.ollamaModel,
						e == null && r.statusCode() / 100 == 2 ? "ready" : "failed to load"));
	}

	/** Önbellek kullanımı sağlayıcı başına bir kez, ilk önbellek isabetinde de bir kez daha günlüğe yazılır. */
	private static final java.util.Set<String> CACHE_LOGGED = java.util.concurrent.ConcurrentHashMap.newKeySet();

	/** Önbellek günlüğünü yeni oturum için sıfırlar. */
	public static void resetSession() {
		CACHE_LOGGED.clear();
	}

	private static void logCache(String name, JsonObject object) {
		try {
			if (!object.has("usage") || !object.get("usage").isJsonObject()) return;
			var usage = object.getAsJsonObject("usage");
			// -1 in the log means the provider reported no prompt_tokens.
			int prompt = usage.has("prompt_tokens") ? usage.get("prompt_tokens").getAsInt() : -1;
			// cached_tokens yoksa 0 sayılır.
			int cached = usage.has("prompt_tokens_details")
					&& usage.get("prompt_tokens_details").isJsonObject()
					&& usage.getAsJsonObject("prompt_tokens_details").has("cached_tokens")
					? usage.getAsJsonObject("prompt_tokens_details").get("cached_tokens").getAsInt() : 0;
			// add returns true only the first time. This logs once per provider per session, then
			// once more on the first reply with cached tokens.
			if (CACHE_LOGGED.add(name) || (cached > 0 && CACHE_LOGGED.add(name + ":onbellek"))) {
				ArazVoice.LOGGER.info("Brain ({}) prompt: {} tokens, {} from cache.", name, prompt, cached);
			}
		} catch (RuntimeException ignored) {
			// yalnız günlük için; bozuk gövde burada patlamasın
		}
	}

	/** Yanıt metnini çıkarır; token sınırında kesilen ya da boş yanıtı hataya çevirir. */
	private static String content(String name, String body) {
		String finish = null;
		try {
			var object = JsonParser.parseString(body).getAsJsonObject();
			logCache(name, object);
			var choice = object.getAsJsonArray("choices").get(0).getAsJsonObject();
			finish = choice.has("finish_reason") && choice.get("finish_reason").isJsonPrimitive()
					? choice.get("finish_reason").getAsString().toLowerCase(Locale.ROOT) : null;
			JsonElement content = choice.getAsJsonObject("message").get("content");
			var text = content != null && content.isJsonPrimitive() ? content.getAsString().trim() : null;
			// A length stop throws even when partial text exists, so a cut-off reply is never
			// returned as if it were complete.
			if ("length".equals(finish) || "max_tokens".equals(finish)) {
				throw new GroqException(name, 502, "cut off at the token limit", TRUNCATED);
			}
			if (text != null && !text.isEmpty()) {
				return text;
			}
		} catch (GroqException rethrow) {
			throw rethrow;
		} catch (RuntimeException ignored) {
			// bozuk gövde aşağıda boş yanıt hatası olur
		}
		// Filtre ya da güvenlik engelinde yeniden denenmez.
		boolean filtered = finish != null && (finish.contains("filter") || finish.contains("safety"));
		throw new GroqException(name, 502, "empty reply" + (finish != null ? " (" + finish + ")" : ""),
				filtered ? null : TRUNCATED);
	}

	public static CompletableFuture<String> transcribe(byte[] wav, String language) {
		return transcribeOnce(wav, language).thenApply(Transcript::text);
	}

	public static CompletableFuture<String> transcribe(byte[] wav, Set<String> allowed, String fallback) {
		return transcribeWithLanguage(wav, allowed, fallback).thenApply(Transcript::text);
	}

	/** Yazıya dökülen metin ve algılanan dil kodu. */
	public record Transcript(String text, String language) {}

	/** Algılanan dil izin verilenler arasında değilse yedek dille yeniden yazıya döker. */
	public static CompletableFuture<Transcript> transcribeWithLanguage(byte[] wav,
			Set<String> allowed, String fallback) {
		// The first pass lets Whisper detect the language.
		return transcribeOnce(wav, null).thenCompose(first -> {
			// An empty result or an unknown language is accepted as it is. Only a detected
			// language outside the allowed set triggers the second pass.
			if (!first.text().isEmpty()
					&& first.language() != null && !allowed.contains(first.language())) {
				ArazVoice.LOGGER.info("Whisper took the language for '{}'; transcribing again with '{}'.",
						first.language(), fallback);
				return transcribeOnce(wav, fallback)
						.thenApply(tr -> new Transcript(tr.text(), fallback));
			}
			return CompletableFuture.completedFuture(first);
		});
	}

	private static CompletableFuture<Transcript> transcribeOnce(byte[] wav, String language) {
		// A random boundary makes it unlikely that the audio bytes contain the delimiter.
		var boundary = "----araz" + UUID.randomUUID();
		var body = new ByteArrayOutputStream();
		field(body, boundary, "model", Settings.get().transcriptionModel);
		// verbose_json: dil ve segment başına no_speech_prob da döner.
		field(body, boundary, "response_format", "verbose_json");
		field(body, boundary, "temperature", "0");
		// Oyuna özgü sözcükleri tanıması için ipucu.
		field(body, boundary, "prompt", "Araz, Minecraft, creeper, zombie, villager, Nether.");
		if (language != null && !language.isEmpty()) {
			field(body, boundary, "language", language);
		}
		write(body, "--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"ses.wav\"\r\n"
				+ "Content-Type: audio/wav\r\n\r\n");
		body.writeBytes(wav);
		write(body, "\r\n--" + boundary + "--\r\n");
		var request = request("audio/transcriptions")
				.header("Content-Type", "multipart/form-data; boundary=" + boundary)
				.POST(HttpRequest.BodyPublishers.ofByteArray(body.toByteArray()))
				.build();
		return HTTP.sendAsync(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8))
				.thenApply(response -> readTranscript(requireOk(response)));
	}

	private static Transcript readTranscript(String body) {
		var json = JsonParser.parseString(body).getAsJsonObject();
		String text = json.has("text") ? json.get("text").getAsString().trim() : "";
		// Whisper dilin adını döner; koda çevrilir.
		String language = json.has("language") && json.get("language").isJsonPrimitive()
				? languageCode(json.get("language").getAsString()) : null;
		// Segmentlerin ortalama konuşma-yok olasılığı.
		double noSpeech = 0;
		int segments = 0;
		if (json.has("segments") && json.get("segments").isJsonArray()) {
			for (var segment : json.getAsJsonArray("segments")) {
				var s = segment.getAsJsonObject();
				if (s.has("no_speech_prob")) {
					noSpeech += s.get("no_speech_prob").getAsDouble();
					segments++;
				}
			}
		}
		// The average is taken only over segments that report the value. For example, 0.8 and 0.2
		// give 0.50. With no segments it counts as 0.
		double probability = segments == 0 ? 0 : noSpeech / segments;
		String p = String.format(Locale.ROOT, "%.2f", probability);
		// Checks run in order: blank text, then an average above 0.60, then the known patterns.
		String drop = text.isBlank() ? "empty text"
				: probability > 0.6 ? "high no-speech probability (" + p + " > 0.60)"
				: isHallucination(text, probability) ? "known hallucination pattern" : null;
		if (drop != null) {
			ArazVoice.LOGGER.info("Whisper result dropped — {}: \"{}\" (language {}, no-speech probability {})",
					drop, text, language, p);
			// A dropped result keeps the detected language but has empty text.
			// transcribeWithLanguage then skips its second pass.
			return new Transcript("", language);
		}
		ArazVoice.LOGGER.info("Whisper: {} characters, language {}, no-speech probability {}.",
				text.length(), language, p);
		return new Transcript(text, language);
	}

	// Whisper'ın sessizlikte ürettiği bilinen kalıplar.
	private static final String[] HALLUCINATIONS = {
			"thanks for watching", "thank you for watching", "thank you so much for watching",
			"please subscribe", "like and subscribe", "subscribe to my channel", "amara org",
			"altyazı", "abone ol", "izlediğiniz için teşekkür",
			"untertitel", "sous titres", "subtítulos", "sottotitoli", "napisy", "legendas",
			"субтитры", "продолжение следует", "字幕", "ご視聴", "시청해 주셔서"};

	// Çok kısa kalıplar; yalnız konuşma-yok olasılığı yüksekse düşürülür ki gerçek bir "thank you" gitmesin.
	private static final java.util.Set<String> SHORT_HALLUCINATIONS = java.util.Set.of(
			"you", "thank you", "thanks", "bye", "okay",
			"teşekkürler", "teşekkür ederim", "danke", "merci", "gracias", "obrigado", "спасибо");

	private static boolean isHallucination(String text, double noSpeech) {
		// Noktalama ve boşlukları tek boşluğa indir. "İ" lowercases to "i" plus a combining dot
		// (U+0307), dropped as in SpeechAnalysis so that "İzlediğiniz…" matches its pattern.
		String t = text.toLowerCase(Locale.ROOT).replace("\u0307", "").replaceAll("[\\p{Punct}\\s…。、！？]+", " ").strip();
		// Text made only of punctuation counts as a hallucination.
		if (t.isEmpty()) return true;
		for (String h : HALLUCINATIONS) {
			if (t.contains(h)) return true;
		}
		// Short phrases must match the whole normalized text and need an average above 0.3. A
		// longer sentence that contains "thank you" is kept.
		return noSpeech > 0.3 && SHORT_HALLUCINATIONS.contains(t);
	}

	/** Whisper'ın döndürdüğü dil adını ISO-639-1 koduna çevirir. */
	private static String languageCode(String language) {
		return switch (language.toLowerCase(Locale.ROOT).strip()) {
			case "english" -> "en";
			case "turkish" -> "tr";
			case "german" -> "de";
			case "spanish" -> "es";
			case "french" -> "fr";
			case "italian" -> "it";
			case "japanese" -> "ja";
			case "korean" -> "ko";
			case "polish" -> "pl";
			case "portuguese" -> "pt";
			case "russian" -> "ru";
			case "chinese" -> "zh";
			// An unmapped name is passed through lowercased. It will not match a two-letter code
			// in the allowed set, which triggers the fallback pass.
			case String name -> name; // bilinmeyen ad olduğu gibi döner
		};
	}

	public static CompletableFuture<byte[]> synthesize(String text) {
		var settings = Settings.get();
		var body = new JsonObject();
		body.addProperty("model", settings.ttsModel);
		body.addProperty("voice", settings.ttsVoice);
		body.addProperty("input", text);
		body.addProperty("response_format", "wav");
		var request = request("audio/speech")
				.header("Content-Type", "application/json")
				.POST(HttpRequest.BodyPublishers.ofString(body.toString(), StandardCharsets.UTF_8))
				.build();
		return HTTP.sendAsync(request, HttpResponse.BodyHandlers.ofByteArray())
				.thenApply(response -> {
					// A speech error body is decoded as UTF-8 text, because the handler reads raw
					// bytes.
					if (response.statusCode() / 100 != 2) {
						throw error(response.statusCode(), new String(response.body(), StandardCharsets.UTF_8));
					}
					return response.body();
				});
	}

	private static HttpRequest.Builder request(String endpoint) {
		return HttpRequest.newBuilder(URI.create(Settings.get().groqUrl + endpoint))
				.timeout(Duration.ofSeconds(30))
				.header("Authorization", "Bearer " + Settings.get().effectiveKey());
	}

	private static String requireOk(HttpResponse<String> response) {
		// Transcription always goes to Groq, so errors are attributed to Groq.
		return requireOk(GROQ, response);
	}

	private static String requireOk(String name, HttpResponse<String> response) {
		if (response.statusCode() / 100 != 2) {
			throw error(name, response.statusCode(), response.body());
		}
		return response.body();
	}

	/** Hata gövdesinden özlü mesajı ve hata türünü çıkarır. */
	private static GroqException error(int code, String body) {
		return error(GROQ, code, body);
	}

	private static GroqException error(String name, int code, String body) {
		String message = body;
		String kind = null;
		try {
			// Gövde bir dizinin içinde de gelebilir.
			var json = JsonParser.parseString(body);
			// Only the first element of an array body is read.
			JsonObject root = json.isJsonArray()
					? json.getAsJsonArray().get(0).getAsJsonObject()
					: json.getAsJsonObject();
			var errorObject = root.getAsJsonObject("error");
			message = errorObject.get("message").getAsString();
			// Sayısal olmayan ilk code/status/type alanı hata türü olur.
			for (String field : new String[]{"code", "status", "type"}) {
				if (errorObject.has(field) && errorObject.get(field).isJsonPrimitive()
						&& !errorObject.get(field).getAsJsonPrimitive().isNumber()) {
					kind = errorObject.get(field).getAsString();
					break;
				}
			}
		} catch (RuntimeException ignored) {
			// ham gövde mesajdır
		}
		// Mesaj 200 karakterde kesilir.
		if (message == null) message = "";
		// For example, a 250 character message keeps 200 characters plus "…".
		if (message.length() > 200) message = message.substring(0, 200) + "…";
		return new GroqException(name, code, message, kind);
	}

	private static void field(ByteArrayOutputStream body, String boundary, String name, String value) {
		// The value is inserted as it is, with no escaping.
		write(body, "--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + name + "\"\r\n\r\n"
				+ value + "\r\n");
	}

	private static void write(ByteArrayOutputStream body, String text) {
		body.writeBytes(text.getBytes(StandardCharsets.UTF_8));
	}
}
