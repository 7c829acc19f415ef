/*
 * Classifies a line of speech and tidies replies, using only static lists and precompiled
 * patterns. analyze normalizes the text once and checks it against multilingual keyword lists for
 * threats, insults, identity questions, orders and friendliness, plus whether the speaker uses the
 * name, and returns those flags as an Analysis whose tone() reduces them to one label.
 * stripServileOpening separately removes compliant lead-ins such as "okay," from a reply and then
 * recapitalizes the rest with capitalizeFirst. Keyword matching relies on normal padding the text
 * with one space at each end.
 */
package com.obbevio.arazvoice;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class SpeechAnalysis {

    /**
     * Only static members are used, so the private constructor blocks instantiation.
     */
    private SpeechAnalysis() {}

    /**
     * Holds the flags that analyze computes for one utterance; addressedByName is reported here
     * but never affects tone().
     */
    public record Analysis(
            boolean insult,
            boolean threat,
            boolean imperative,
            boolean identityQuestion,
            boolean question,
            boolean addressedByName,
            boolean friendly
    ) {
        public String tone() {
            if (threat) return "threat";
            if (insult) return "insult";
            if (identityQuestion) return "identity";
            if (friendly) return "kind";
            if (imperative) return "order";
            if (question) return "question";
            return "neutral";
        }
    }

    // Identity questions. A suffix of "$" means the match must be in final
    // position (modulo fillers); other patterns match anywhere.
    private static final String[] IDENTITY = {
            "who are you$", "what are you$", "where are you from", "where did you come from",
            "where do you come from", "what do you want$", "why are you here",
            "why are you following me", "why are you watching me",

            "what is your name", "what s your name", "whats your name",

            "kimsin*", "sen nesin", "nesin", "nesin sen", "nerelisin", "nereden geldin",
            "nereden geliyorsun", "ne istiyorsun", "neden buradasın", "niye buradasın",
            "adın ne", "ismin ne", "neden beni izliyorsun", "neden beni takip ediyorsun",

            "wer bist du", "was bist du", "woher kommst du", "was willst du", "wie heißt du",
            "warum bist du hier",

            "quién eres", "qué eres", "de dónde eres", "de dónde vienes",
            "qué quieres", "cómo te llamas", "por qué estás aquí",

            "qui es tu", "qu es tu", "d où viens tu", "que veux tu", "qu est ce que tu es",
            "comment tu t appelles", "pourquoi es tu là",

            "chi sei", "cosa sei", "che cosa sei", "da dove vieni", "cosa vuoi",
            "come ti chiami", "perché sei qui",

            "kim jesteś", "czym jesteś", "skąd jesteś", "skąd przychodzisz",
            "czego chcesz", "jak się nazywasz", "dlaczego tu jesteś",

            "quem é você", "quem é voce", "o que é você", "o que você é",
            "de onde você é", "de onde você vem", "o que você quer",
            "qual é o seu nome", "qual o seu nome", "por que você está aqui",

            "кто ты", "что ты такое", "откуда ты", "что тебе нужно",
            "чего ты хочешь", "как тебя зовут", "зачем ты здесь",

            "你是谁", "你是什么", "你从哪", "你想要什么", "你叫什么",
            "你为什么在这",

            "誰だ", "何者", "どこから来た", "何が目的",
            "お前は誰", "あなたは誰",

            "누구야", "뭐야 너", "넌 뭐야", "어디서 왔", "원하는 게 뭐",
            "이름이 뭐",
    };

    // Insults. A trailing "*" matches any word starting with the stem.
    private static final String[] INSULT = {
            "fuck*", "stupid*", "idiot*", "dumb*", "moron*", "loser*",
            "bitch*", "shut up", "ugly", "pathetic", "trash",
            "asshole*", "bastard*", "you suck", "shit*", "coward*",
            "freak*", "noob*",

            "orospu*", "piç*", "amk", "aq", "amına*", "siktir*", "sikerim*",
            "sikeyim*", "salak*", "aptal*", "gerizekalı*", "geri zekalı*",
            "şerefsiz*", "ananı*", "yavşak*", "ibne*", "kapa çeneni",
            "korkak*", "çirkin*", "ezik*", "puşt*", "dangalak*",
            "embesil*", "beyinsiz*", "hödük*", "dumm*",

            "arschloch*", "scheiß*", "scheiss*", "halt die klappe",
            "halts maul", "halt s maul", "hurensohn*", "wichser*",
            "blöd*", "feigling*",

            "idiota*", "estúpid*", "imbécil*", "puta*", "cállate",
            "pendejo*", "gilipollas", "cabrón*", "mierda", "tonto*",
            "cobarde*",

            "stupide*", "connard*", "conne", "connasse*", "putain*",
            "ta gueule", "ferme la", "merde*", "abruti*", "crétin*",
            "salope*",

            "stupid*", "cretino*", "stronzo*", "vaffanculo*", "cazzo*",
            "coglione*", "scemo*", "codardo*",

            "głup*", "kurwa*", "debil*", "spierdalaj*", "zamknij się",
            "chuj*", "pierdol*", "tchórz*",

            "burro*", "otário*", "cala a boca", "porra*", "caralho*",
            "merda*", "imbecil*", "covarde*",

            "идиот*", "дурак*", "тупой*", "тупая*", "сука*", "заткнись*",
            "блять*", "бля", "урод*", "трус*", "придурок*",

            "傻", "笨蛋", "白痴", "闭嘴", "蠢", "废物", "他妈", "バカ", "ばか",
            "馬鹿", "アホ", "あほ", "黙れ", "うざい", "クソ", "くそ", "ボケ",

            "바보", "멍청", "닥쳐", "씨발", "시발", "병신", "개새끼",
    };

    /**
     * Uses the same entry syntax as INSULT: "*" marks a stem, plain entries must match whole
     * words, and entries with CJK or Hangul characters match as raw substrings. " kill you "
     * matches "kill you" but " kill youth " does not.
     */
    private static final String[] THREAT = {
            "kill you", "i will kill*", "i ll kill*", "gonna kill*",
            "going to kill*", "i will destroy you", "you re dead",
            "you are dead", "i ll end you", "i will end you",
            "i will hunt you", "i ll hunt you",

            "öldürürüm*", "öldüreceğim*", "seni öldür*", "gebertirim*",
            "geber*", "seni yok ederim", "canını yakarım", "seni keserim",

            "ich töte dich", "ich bring dich um", "ich bringe dich um",
            "du bist tot", "ich mach dich fertig",

            "te voy a matar", "te mataré", "te mato", "estás muerto",
            "te destruiré",

            "je vais te tuer", "je te tue", "je vais te détruire",
            "t es mort", "tu es mort",

            "ti ammazzo", "ti uccido", "ti ucciderò", "sei morto",

            "zabiję cię", "zabije cie", "jesteś martwy", "już nie żyjesz",

            "vou te matar", "vou matar você", "você está morto",

            "убью*", "я тебя убью", "тебе конец", "ты труп",

            "杀了你", "杀死你", "我要杀", "去死", "弄死你",

            "殺す", "殺してやる", "死ね", "ぶっ殺",

            "죽여", "죽일", "죽어",
    };

    /**
     * Plain entries must match as whole words, so "stop" matches "please stop" but not "stopped".
     * Because tone() ranks threat and insult above order, an insulting command is labelled
     * "insult".
     */
    private static final String[] ORDER = {
            "go away", "leave", "leave me", "get out", "get lost",
            "come here", "come closer", "come to me", "stop",
            "follow me", "obey*", "show yourself", "disappear",
            "attack me", "go home",

            "git", "git buradan", "defol*", "kaybol",
            "buraya gel", "gel", "gel buraya", "yaklaş",
            "dur", "durdur", "beni takip et",
            "göster kendini", "kendini göster", "saldır", "uzaklaş",
            "bırak beni", "sus", "çık ortaya",

            "geh weg", "geh", "hau ab", "verschwinde", "komm her",
            "komm", "hör auf", "folge mir", "zeig dich",

            "vete", "lárgate", "ven aquí", "ven", "detente",
            "sígueme", "muéstrate", "desaparece",

            "va t en", "dégage", "viens ici", "viens", "arrête",
            "suis moi", "montre toi", "disparais",

            "vattene", "vai via", "vieni qui", "vieni", "fermati",
            "smettila", "seguimi", "mostrati", "sparisci",

            "idź sobie", "odejdź", "spadaj", "chodź tu", "chodź",
            "przestań", "stój", "pokaż się", "zniknij",

            "vai embora", "sai daqui", "vem aqui", "vem", "pare",
            "me segue", "siga me", "apareça", "desapareça",

            "уходи", "уйди", "убирайся", "иди сюда", "подойди",
            "стой", "перестань", "покажись", "исчезни", "отвали",

            "走开", "滚", "过来", "出来", "停下", "别跟着我", "消失",
            "消えろ", "来い", "こっちに来", "止まれ", "やめろ", "出てこい",
            "あっち行け",

            "꺼져", "이리 와", "멈춰", "그만", "나와", "사라져",
    };

    /**
     * Stem entries such as "friend*" also match "friends" and "friendly", while plain entries such
     * as "ami" match only that exact word.
     */
    private static final String[] FRIENDLY = {
            "together", "friend*", "thank*", "let s eat", "let s play",
            "let s talk", "love you", "good night", "good morning",
            "nice to meet you", "welcome",

            "beraber", "birlikte", "arkadaş*", "dost*", "teşekkür*",
            "sağ ol", "sağol", "seni seviyorum", "merhaba", "selam",
            "günaydın", "iyi geceler", "yiyelim", "oynayalım",
            "konuşalım", "hoş geldin", "memnun oldum",

            "zusammen", "freund*", "danke", "hallo", "gute nacht", "lass uns",

            "juntos", "juntas", "amigo*", "amiga*", "gracias", "hola",
            "buenas noches", "vamos a comer",

            "ensemble", "ami", "amie", "amis", "merci", "bonjour", "salut",
            "bonne nuit",

            "insieme", "amic*", "grazie", "ciao", "buona notte",

            "razem", "przyjaci*", "dzięki", "dziękuję", "cześć", "dobranoc",

            "amigo*", "obrigad*", "olá", "oi", "boa noite", "vamos comer",

            "вместе", "друг*", "спасибо",
            "привет", "спокойной ночи", "一起", "朋友", "谢谢",
            "你好", "一緒に", "友達", "ありがとう", "こんにちは", "같이", "함께",
            "친구", "고마워", "감사", "안녕",
    };

    /**
     * Lowercases, collapses each run of punctuation, symbols and whitespace into one space, trims,
     * then pads one space on each side. For example, "What's your NAME?!" becomes " what s your
     * name ", so apostrophes turn into word breaks and every word has a space on both sides. A
     * null argument throws NullPointerException in lower.
     */
    public static String normal(String text) {
        return " " + PUNCTUATION.matcher(lower(text)).replaceAll(" ").strip() + " ";
    }

    private static String lower(String text) {
        // Lowercasing "İ" under Locale.ROOT gives "i" plus combining dot above (U+0307); removing
        // that mark lets Turkish words written with "İ" match list entries spelled with plain "i".
        return text.toLowerCase(Locale.ROOT).replace("\u0307", "");
    }

    /**
     * The argument must not be null, because both normal and the question checks dereference it.
     */
    public static Analysis analyze(String speech) {
        String t = normal(speech);
        // Computed once because the identity result feeds both the identityQuestion and question
        // flags.
        boolean identity = matchesAny(t, IDENTITY);
        return new Analysis(
                matchesAny(t, INSULT),
                matchesAny(t, THREAT),
                matchesAny(t, ORDER),
                identity,
                identity || speech.contains("?") || speech.contains("？") || speech.contains("¿"),
                addressedByName(t),
                matchesAny(t, FRIENDLY)
        );
    }

    /**
     * Entries are inserted into the regex unquoted, with each space turned into \s+, so an entry
     * may carry regex syntax such as the character class in "d['’ ]accord". A separator or the end
     * of the text must follow, so "of course" cannot match the start of a longer word.
     */
    private static final String[] SERVILE_MULTI = {
            "istediğin gibi", "istediğiniz gibi", "sen nasıl istersen",
            "nasıl istersen", "nasıl isterseniz", "baş üstüne",
            "emredersin", "emredersiniz", "emrin olur",
            "tabii ki", "tabi ki", "peki o zaman", "tamam o zaman",
            "olur o zaman", "hay hay", "senin için yaparım",
            "as you wish", "as you say", "if you say so", "of course",
            "all right", "right away", "with pleasure", "your wish is my command",
            "whatever you want", "sure thing", "no problem",
            "wie du willst", "wie du wünschst", "wie du meinst",
            "in ordnung", "zu befehl", "mit vergnügen", "na gut",
            "como quieras", "como desees", "como digas", "de acuerdo",
            "por supuesto", "con gusto", "a tus órdenes",
            "comme tu veux", "comme tu voudras", "comme tu le souhaites",
            "d['’ ]accord", "bien sûr", "très bien", "avec plaisir",
            "à vos ordres", "à tes ordres",
            "come vuoi", "come desideri", "come dici tu", "va bene",
            "d['’ ]accordo", "con piacere", "ai tuoi ordini",
            "jak sobie życzysz", "jak chcesz", "jak sobie chcesz",
            "z przyjemnością", "już się robi",
            "como quiser", "como desejar", "como você quiser",
            "tudo bem", "está bem", "com prazer", "às suas ordens",
            "claro que sim",
            "как пожелаешь", "как скажешь", "как хочешь",
            "как прикажешь", "с удовольствием", "будет сделано",
    };

    private static final String[] SERVILE_SINGLE = {
            "tamam", "peki", "olur", "evet", "tabii", "tabi", "elbette",
            "okey", "ok", "okay", "yes", "sure", "fine", "alright",
            "certainly", "understood", "absolutely", "gladly", "yeah",
            "ja", "gut", "natürlich", "jawohl", "klar", "gerne",
            "sí", "si", "vale", "claro", "entendido",
            "oui", "entendu", "certo", "certamente",
            "tak", "dobrze", "okej", "oczywiście", "jasne",
            "sim", "да", "хорошо", "ладно", "конечно", "слушаюсь",
    };

    /**
     * No space is required after these words, and fullwidth "，", "。" and "！" count as separators,
     * so "好的，我来" leaves "我来".
     */
    private static final String[] SERVILE_CJK = {
            "如你所愿", "遵命", "好的", "没问题", "当然",
            "かしこまりました", "わかりました", "仰せのままに", "承知しました",
            "了解", "はい", "알겠습니다", "원하는 대로", "분부대로", "알겠어", "네",
    };

    /**
     * Static fields initialize in declaration order, so the three arrays above must stay declared
     * before this field or servilePatterns would read null arrays.
     */
    private static final List<Pattern> SERVILE_PATTERNS =
            servilePatterns();

    /**
     * Patterns are added multi, single, then CJK, and stripServileOpening takes the first full
     * match in this order. So "tabii ki, ..." is consumed by the "tabii ki" multi entry before the
     * single "tabii" is tried. Group 1 of each pattern captures the remainder, and DOTALL lets it
     * span line breaks.
     */
    private static List<Pattern> servilePatterns() {
        int f = Pattern.UNICODE_CASE | Pattern.CASE_INSENSITIVE | Pattern.DOTALL;
        List<Pattern> p = new ArrayList<>();
        for (String s : SERVILE_MULTI) {
            p.add(Pattern.compile(
                    "^\\s*" + s.replace(" ", "\\s+") + "(?:[\\s,.!…;:—–-]+|$)(.*)$", f));
        }
        for (String s : SERVILE_SINGLE) {
            p.add(Pattern.compile(
                    "^\\s*" + Pattern.quote(s)
                            + "\\s*(?:[,.!…;:—–-]+\\s*|$)(.*)$", f));
        }
        for (String s : SERVILE_CJK) {
            p.add(Pattern.compile(
                    "^\\s*" + Pattern.quote(s)
                            + "\\s*(?:[，。！、,.!…]+\\s*|$)(.*)$", f));
        }
        return p;
    }

    /** Removes up to three servile openings ("okay", "tamam", "as you wish")
     *  from a reply and capitalizes the rest; when no letters remain, returns
     *  an empty string. */
    public static String stripServileOpening(String speech, Locale locale) {
        // Null and blank input are returned unchanged, so callers may receive null back.
        if (speech == null || speech.isBlank()) {
            return speech;
        }
        String t = speech;
        boolean removed = false;
        for (int pass = 0; pass < 3; pass++) {
            boolean matched = false;
            for (Pattern p : SERVILE_PATTERNS) {
                Matcher m = p.matcher(t);
                if (m.matches()) {
                    t = m.group(1).strip();
                    removed = true;
                    matched = true;
                    break;
                }
            }
            // Stopping on an empty remainder avoids further matching, since patterns ending in
            // "|$" could otherwise keep matching an empty string.
            if (!matched || t.isEmpty()) {
                break;
            }
        }
        // When nothing was stripped, the original text comes back exactly as it was, without
        // capitalization.
        if (!removed) {
            return speech;
        }
        // A reply made only of openings and non-letters collapses to empty: "Okay!" and "Tamam,
        // 123" both return "".
        return t.codePoints().anyMatch(Character::isLetter) ? capitalizeFirst(t, locale) : "";
    }

    /**
     * Uppercases only the first code point, so a leading surrogate pair is handled as one
     * character. The locale matters: "iyi" becomes "İyi" under Turkish but "Iyi" under
     * Locale.ROOT. Null or empty input is returned as is, and a null locale falls back to
     * Locale.ROOT.
     */
    public static String capitalizeFirst(String s, Locale locale) {
        if (s == null || s.isEmpty()) {
            return s;
        }
        int first = s.codePointAt(0);
        int len = Character.charCount(first);
        Locale l = locale == null ? Locale.ROOT : locale;
        return new String(Character.toChars(first)).toUpperCase(l) + s.substring(len);
    }

    /**
     * t is expected to be normal's padded output. Any word beginning "araz" counts, such as
     * "arazcım", except words beginning "arazi", such as "arazide".
     */
    private static boolean addressedByName(String t) {
        for (String word : t.strip().split(" ")) {
            if (word.startsWith("araz") && !word.startsWith("arazi")) {
                return true;
            }
        }
        // Cyrillic, Japanese, Korean and Chinese name forms are matched as plain substrings
        // anywhere, with no word boundaries.
        for (String script : NAME_SCRIPTS) {
            if (t.contains(script)) {
                return true;
            }
        }
        return false;
    }

    private static final String[] NAME_SCRIPTS = {
            "араз", "アラズ", "아라즈", "阿拉兹",
    };

    /**
     * \p{P} and \p{S} cover Unicode punctuation and symbols; combining marks and letters of any
     * script are kept.
     */
    private static final Pattern PUNCTUATION =
            Pattern.compile("[\\p{P}\\p{S}\\s]+");

    /**
     * Returns on the first entry that matches, so the result does not depend on the order of a
     * list, and an empty list gives false.
     */
    private static boolean matchesAny(String t, String[] list) {
        for (String p : list) {
            if (matches(t, p)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Consulted only for "$"-anchored patterns. One of these words may follow the phrase without
     * spoiling its final-position requirement.
     */
    private static final Set<String> FILLER = Set.of(
            "really", "exactly", "anyway", "even", "then", "now",
            "actually", "supposed", "from", "with", "here", "to", "me", "of", "you");

    /**
     * Has three modes: a raw substring for CJK and Hangul entries, a phrase followed only by a
     * filler or the end for "$" entries, and a space-bounded match for the rest.
     */
    private static boolean matches(String t, String pattern) {
        if (isUnspacedScript(pattern)) {
            return t.contains(pattern);
        }
        if (pattern.endsWith("$")) {
            // For "who are you$", " who are you really " succeeds because the next word "really"
            // is a filler, while " who are you talking " fails on "talking".
            String phrase = " " + pattern.substring(0, pattern.length() - 1) + " ";
            int index = t.indexOf(phrase);
            while (index >= 0) {
                String tail = t.substring(index + phrase.length()).strip();
                String next = tail.isEmpty() ? "" : tail.split(" ")[0];
                if (next.isEmpty() || FILLER.contains(next)) {
                    return true;
                }
                // Retrying from index + 1 lets a later occurrence qualify, so " who are you
                // kidding who are you " still matches on its second occurrence.
                index = t.indexOf(phrase, index + 1);
            }
            return false;
        }
        boolean stem = pattern.endsWith("*");
        String word = stem ? pattern.substring(0, pattern.length() - 1) : pattern;
        // A stem omits the trailing space: " fuck" matches "fucking", while plain "ugly" needs "
        // ugly " and so rejects "uglyish". It still requires a leading space, so stems never match
        // mid-word.
        return t.contains(" " + word + (stem ? "" : " "));
    }

    // Patterns containing CJK or Hangul characters are matched as raw
    // substrings rather than on word boundaries.
    private static boolean isUnspacedScript(String pattern) {
        // A single qualifying character is enough, so a mixed entry such as "뭐야 너" is also matched
        // as a raw substring, space included.
        for (int i = 0; i < pattern.length(); i++) {
            Character.UnicodeScript script = Character.UnicodeScript.of(pattern.charAt(i));
            if (script == Character.UnicodeScript.HAN
                    || script == Character.UnicodeScript.HIRAGANA
                    || script == Character.UnicodeScript.KATAKANA
                    || script == Character.UnicodeScript.HANGUL) {
                return true;
            }
        }
        return false;
    }
}
