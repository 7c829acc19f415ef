// Stand-in for the chat models behind the Groq, Gemini and Ollama chat/completions endpoints:
// builds Araz's JSON reply or a memory summary from the words of the request, by plain rules.
package standin.web;

import static standin.web.WebServices.obj;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Chat {
    private static final AtomicLong IDS = new AtomicLong();
    private static final Pattern TAG = Pattern.compile("^\\[([^\\]]*)\\]\\s*");
    private static final Pattern TAG_LANGUAGE = Pattern.compile("language:\\s*([A-Za-z-]+)");
    private static final Pattern NAME = Pattern.compile("(?i)\\b(?:my name is|call me|i am called)\\s+([\\p{L}\\p{N}_'-]+)");
    private static final Pattern OLD_FACT = Pattern.compile("^- \\[(\\d+)\\]\\s*(.+)$");
    private static final Pattern ALLOWED = Pattern.compile("Actions you can do right now:\\s*([^;.]*)");
    private static final Pattern WATCHED = Pattern.compile("You just watched them:\\s*(.*?)(?:\\.\\s|\\.?$)");
    private static final Pattern TURKISH = Pattern.compile("[ğĞşŞıİçÇöÖüÜ]");
    // Checked in order; the first that matches wins. "order" (an action word) comes right after "threat".
    private static final String[][] ACTIONS = {
        {"approach", "\\b(approach|come|closer)\\b"}, {"attack", "\\b(attack|fight|hunt)\\b"},
        {"leave", "\\b(leave|go away|vanish|disappear)\\b"}, {"prank", "\\b(prank|trick)\\b"},
        {"lights_out", "\\b(lights|torch|dark)\\b"}};
    private static final String[][] TONES = {
        {"insult", "\\b(stupid|idiot|dumb|ugly|fool|loser|pathetic|moron|coward)\\b"},
        {"threat", "\\b(kill|destroy|hurt)\\s+you\\b"},
        {"identity", "\\b(who|what) are you\\b"}, {"kind", "\\b(thanks|thank you|friend|hello|hi)\\b"}};
    private static final Set<String> SMALL_WORDS = Set.of("the", "and", "are", "you", "your", "what", "who", "why",
            "how", "where", "when", "was", "were", "does", "did", "can", "could", "will", "would", "this", "that",
            "there", "have", "has", "for", "with", "about", "from", "not", "but", "all");

    private Chat() {}

    /** Answers one chat/completions request whose model is already checked. */
    static Map<String, Object> complete(JsonObject request, String model) {
        List<String[]> messages = new ArrayList<>(); // role, content
        int promptChars = 0;
        for (JsonElement m : request.getAsJsonArray("messages")) {
            if (!m.isJsonObject()) continue;
            JsonObject o = m.getAsJsonObject();
            String[] message = {o.has("role") ? o.get("role").getAsString() : "user", content(o.get("content"))};
            messages.add(message);
            promptChars += message[1].length();
        }
        List<String> system = messages.stream().filter(m -> m[0].equals("system")).map(m -> m[1]).toList();
        String lastUser = "";
        for (String[] m : messages) if (m[0].equals("user")) lastUser = m[1];
        String json = !system.isEmpty() && system.get(0).contains("\"facts\"") ? summary(lastUser) : reply(system, lastUser);

        JsonElement format = request.get("response_format");
        boolean jsonMode = format != null && format.isJsonObject() && format.getAsJsonObject().has("type")
                && "json_object".equals(format.getAsJsonObject().get("type").getAsString());
        String content = jsonMode ? json : "```json\n" + json + "\n```", finish = "stop";
        JsonElement max = request.has("max_tokens") ? request.get("max_tokens") : request.get("max_completion_tokens");
        if (max != null && max.isJsonPrimitive() && max.getAsInt() < (content.length() + 3) / 4) {
            content = content.substring(0, Math.max(0, max.getAsInt() * 4));
            finish = "length";
        }
        int prompt = Math.max(1, (promptChars + 3) / 4), completion = (content.length() + 3) / 4;
        return obj("id", "chatcmpl-standin-" + IDS.incrementAndGet(), "object", "chat.completion",
                "created", System.currentTimeMillis() / 1000, "model", model,
                "choices", List.of(obj("index", 0, "message", obj("role", "assistant", "content", content), "finish_reason", finish)),
                "usage", obj("prompt_tokens", prompt, "completion_tokens", completion, "total_tokens", prompt + completion));
    }

    /** Message content: a plain string or a list of {"type":"text","text":...} parts. */
    private static String content(JsonElement e) {
        if (e == null || e.isJsonNull()) return "";
        if (e.isJsonPrimitive()) return e.getAsString();
        StringBuilder b = new StringBuilder();
        if (e.isJsonArray())
            for (JsonElement part : e.getAsJsonArray())
                if (part.isJsonObject() && part.getAsJsonObject().has("text")) b.append(part.getAsJsonObject().get("text").getAsString());
        return b.toString();
    }

    /** Memory summary: old facts kept, one new fact per distinct player line, at most 6, most important first. */
    private static String summary(String input) {
        record Fact(String text, int importance) {}
        List<Fact> facts = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        boolean oldFacts = false;
        for (String raw : input.split("\n")) {
            String line = raw.trim();
            if (line.endsWith(":") && !line.contains(": ")) oldFacts = line.equals("Old facts:"); // a section header
            Fact fact = null;
            Matcher old = OLD_FACT.matcher(line);
            if (oldFacts && old.find()) fact = new Fact(old.group(2), Integer.parseInt(old.group(1)));
            if (line.startsWith("Player:")) {
                String words = TAG.matcher(line.substring(7).trim()).replaceFirst("").trim();
                Matcher name = NAME.matcher(words);
                if (name.find()) fact = new Fact("Their name is " + name.group(1) + ".", 3);
                else if (!words.isEmpty() && !words.equals("…") && !words.equals("...")) fact = new Fact("The player said: \"" + words + "\"", 2);
            }
            if (fact != null && seen.add(fact.text().toLowerCase(Locale.ROOT))) facts.add(fact);
        }
        facts.sort((a, b) -> b.importance() - a.importance()); // stable: input order kept within a level
        List<Object> kept = facts.stream().limit(6).map(f -> (Object) obj("text", f.text(), "importance", f.importance())).toList();
        return WebServices.GSON.toJson(obj("facts", kept));
    }

    /** Araz's reply: action, line, tone, language and name read from the player's last words. */
    private static String reply(List<String> system, String lastUser) {
        String said = lastUser.trim(), language = null;
        Matcher tag = TAG.matcher(said);
        if (tag.find()) {
            Matcher l = TAG_LANGUAGE.matcher(tag.group(1));
            if (l.find()) language = l.group(1).toLowerCase(Locale.ROOT);
            said = said.substring(tag.end()).trim();
        }
        boolean silent = said.isEmpty() || said.equals("…") || said.equals("...");
        String lower = said.toLowerCase(Locale.ROOT), action = "none", tone = "neutral", named = null, found = null;
        if (!silent) {
            for (String[] a : ACTIONS) if (named == null && Pattern.compile(a[1]).matcher(lower).find()) named = a[0];
            if (named != null && allowed(system).contains(named)) action = named;
            for (String[] t : TONES) {
                if (found == null && Pattern.compile(t[1]).matcher(lower).find()) found = t[0];
                if (found == null && t[0].equals("threat") && named != null) found = "order";
            }
            tone = found != null ? found : said.contains("?") ? "question" : "neutral";
        }
        if (language == null) language = TURKISH.matcher(said).find() ? "tr" : "en";
        Matcher name = NAME.matcher(said);
        String playerName = name.find() ? name.group(1) : null;

        List<String> words = Arrays.stream(said.split("\\s+"))
                .map(w -> w.replaceAll("^[^\\p{L}\\p{N}]+|[^\\p{L}\\p{N}]+$", "")).filter(w -> !w.isEmpty()).toList();
        String say;
        if (silent) {
            say = "I am still here.";
            for (String s : system)
                for (String line : s.split("\n")) {
                    Matcher m = WATCHED.matcher(line.trim());
                    if (line.trim().startsWith("Right now:") && m.find() && !m.group(1).isBlank()) {
                        String[] event = m.group(1).trim().split("\\s+");
                        String told = String.join(" ", Arrays.copyOf(event, Math.min(8, event.length)));
                        say = "I saw it. " + Character.toUpperCase(told.charAt(0)) + told.substring(1) + ".";
                    }
                }
        } else if (said.contains("?")) {
            List<String> content = words.stream().filter(w -> w.length() >= 3 && !SMALL_WORDS.contains(w.toLowerCase(Locale.ROOT))).toList();
            List<String> last = content.subList(Math.max(0, content.size() - 3), content.size());
            say = "You ask about " + (last.isEmpty() ? "that" : String.join(" ", last)) + ". I know.";
        } else {
            say = String.join(" ", words.subList(0, Math.min(4, words.size()))) + "... I heard you.";
        }
        return WebServices.GSON.toJson(obj("action", action, "say", say, "tone", tone, "lang", language, "player_name", playerName));
    }

    /** The actions a system message lists as possible right now. */
    private static List<String> allowed(List<String> system) {
        List<String> result = new ArrayList<>();
        for (String s : system)
            for (Matcher m = ALLOWED.matcher(s); m.find(); )
                for (String a : m.group(1).split(",")) if (!a.isBlank() && !a.trim().equals("none")) result.add(a.trim());
        return result;
    }
}
