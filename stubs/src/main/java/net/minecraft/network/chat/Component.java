// Stand-in for the game's chat text: literal or translatable text with styles and appended parts.
// Translatable text is read from the assets/*/lang/en_us.json files on the class path, "%s" and
// "%1$s" arguments filled in; a missing key shows as the key.
package net.minecraft.network.chat;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.ChatFormatting;

public class Component {
    private static final Pattern ARGUMENT = Pattern.compile("%(?:(\\d+)\\$)?s");
    private static Map<String, String> language;

    private final String literal;
    private final String key;
    private final Object[] args;
    private final List<Component> siblings = new ArrayList<>();
    private final Set<ChatFormatting> style = EnumSet.noneOf(ChatFormatting.class);

    private Component(String literal, String key, Object[] args) {
        this.literal = literal;
        this.key = key;
        this.args = args;
    }

    public static Component literal(String text) {
        return new Component(text, null, new Object[0]);
    }

    public static Component translatable(String key, Object... args) {
        return new Component(null, key, args);
    }

    public Component withStyle(ChatFormatting... formats) {
        Collections.addAll(style, formats);
        return this;
    }

    public Component append(Component sibling) {
        siblings.add(sibling);
        return this;
    }

    public Component copy() {
        Component copy = new Component(literal, key, args);
        copy.style.addAll(style);
        copy.siblings.addAll(siblings);
        return copy;
    }

    public Set<ChatFormatting> getStyle() {
        return Collections.unmodifiableSet(style);
    }

    /** The plain text, translated, with its appended parts. */
    public String getString() {
        StringBuilder out = new StringBuilder(literal != null ? literal : translate());
        for (Component sibling : siblings) out.append(sibling.getString());
        return out.toString();
    }

    private String translate() {
        String pattern = language().get(key);
        if (pattern == null) return key;
        Matcher matcher = ARGUMENT.matcher(pattern);
        StringBuilder out = new StringBuilder();
        int next = 0;
        while (matcher.find()) {
            int index = matcher.group(1) != null ? Integer.parseInt(matcher.group(1)) - 1 : next++;
            Object arg = index < args.length ? args[index] : "";
            String text = arg instanceof Component c ? c.getString() : String.valueOf(arg);
            matcher.appendReplacement(out, Matcher.quoteReplacement(text));
        }
        matcher.appendTail(out);
        // This replace also runs over the filled-in argument text, so a "%%" inside an argument
        // turns into "%"; the game leaves argument text as it is.
        return out.toString().replace("%%", "%");
    }

    private static synchronized Map<String, String> language() {
        if (language != null) return language;
        Map<String, String> entries = new HashMap<>();
        try {
            List<URL> files = new ArrayList<>();
            ClassLoader loader = Component.class.getClassLoader();
            // One lang file per namespace; the game's own, the base mod's and this mod's.
            for (String namespace : new String[] {"minecraft", "araz", "araz_voice"}) {
                // Only the en_us files of these three namespaces are read, and only once, whatever
                // language is selected; the game loads the selected language over en_us from every
                // namespace.
                files.addAll(Collections.list(loader.getResources("assets/" + namespace + "/lang/en_us.json")));
            }
            for (URL file : files) {
                try (var reader = new InputStreamReader(file.openStream(), StandardCharsets.UTF_8)) {
                    JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
                    json.entrySet().forEach(e -> entries.put(e.getKey(), e.getValue().getAsString()));
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException("language files could not be read", e);
        }
        return language = entries;
    }
}
