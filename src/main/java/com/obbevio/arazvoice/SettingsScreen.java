/*
 * Lets the player edit the settings on a screen that copies the current values into its own fields
 * and text boxes, so nothing reaches Settings until the save button is pressed. Cycle buttons step
 * through the speech provider modes, the brain values and the detected microphones, and toggle
 * buttons flip the three booleans; each button relabels itself after a click. Saving writes the
 * pending values into the shared Settings instance, clears the GroqClient cooldowns, persists
 * through Settings.save and returns to the screen that opened this one, while cancel returns
 * without saving. init can run more than once, so it carries typed text over from the previous
 * boxes.
 */
package com.obbevio.arazvoice;

import java.util.Arrays;
import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;

/** In-game settings screen. */
public class SettingsScreen extends Screen {

    /**
     * Shown again by onClose, whether the player saved or cancelled.
     */
    private final Screen previous;
    /**
     * Null until the first init; typed relies on that to choose between saved values and text
     * already in the box.
     */
    private EditBox keyBox;
    private EditBox geminiBox;
    private EditBox elevenBox;
    private EditBox elevenVoiceBox;
    /**
     * Pending choices, copied from Settings in the constructor and written back only by the save
     * button.
     */
    private String ttsProvider;
    private String brain;
    private boolean spokenReply;
    private boolean unprompted;
    private boolean openMic;
    private String microphone;
    /**
     * Empty until init fills it from Microphone.devices; it is refreshed on every init.
     */
    private List<String> microphones = List.of();

    public SettingsScreen(Screen previous) {
        super(Component.translatable("araz_voice.ayar.baslik"));
        this.previous = previous;
        this.spokenReply = Settings.get().spokenReply;
        this.ttsProvider = Settings.get().ttsProvider;
        this.brain = Settings.get().brain;
        this.unprompted = Settings.get().unprompted;
        this.openMic = Settings.get().openMic;
        // A null microphone becomes empty, which the label and the cycle button treat as the
        // default device.
        this.microphone = Settings.get().microphone == null ? "" : Settings.get().microphone;
    }

    @Override
    protected void init() {
        // The controls form a 300-pixel-wide block centred horizontally with its top 84 pixels
        // above the middle; extractRenderState uses the same y to place its text.
        int x = this.width / 2 - 150;
        int y = this.height / 2 - 84;
        this.microphones = Microphone.devices();
        // A rebuild (the window resized) keeps what was typed but not yet saved.
        String key = typed(keyBox, Settings.get().key), gemini = typed(geminiBox, Settings.get().geminiKey),
                eleven = typed(elevenBox, Settings.get().elevenKey), voice = typed(elevenVoiceBox, Settings.get().elevenVoice);

        // The first row splits the 300 pixels into two 148-wide boxes with a 4-pixel gap; the
        // second row splits it into 200 and 96.
        this.keyBox = new EditBox(this.font, x, y, 148, 20, Component.translatable("araz_voice.ayar.anahtar"));
        // Set before setValue, which cuts a value to the box's maximum length, so a saved key
        // longer than the default limit stays whole.
        this.keyBox.setMaxLength(200);
        this.keyBox.setHint(Component.translatable("araz_voice.ayar.anahtar"));
        this.keyBox.setValue(key);
        addRenderableWidget(this.keyBox);

        this.geminiBox = new EditBox(this.font, x + 152, y, 148, 20, Component.translatable("araz_voice.ayar.gemini"));
        this.geminiBox.setMaxLength(200);
        this.geminiBox.setHint(Component.translatable("araz_voice.ayar.gemini"));
        this.geminiBox.setValue(gemini);
        addRenderableWidget(this.geminiBox);

        this.elevenBox = new EditBox(this.font, x, y + 24, 200, 20, Component.translatable("araz_voice.ayar.eleven"));
        this.elevenBox.setMaxLength(200);
        this.elevenBox.setHint(Component.translatable("araz_voice.ayar.eleven"));
        this.elevenBox.setValue(eleven);
        addRenderableWidget(this.elevenBox);

        this.elevenVoiceBox = new EditBox(this.font, x + 204, y + 24, 96, 20,
                Component.translatable("araz_voice.ayar.eleven_ses"));
        this.elevenVoiceBox.setMaxLength(64);
        this.elevenVoiceBox.setHint(Component.translatable("araz_voice.ayar.eleven_ses"));
        this.elevenVoiceBox.setValue(voice);
        addRenderableWidget(this.elevenVoiceBox);

        addRenderableWidget(Button.builder(ttsProviderLabel(), b -> {
            // indexOf gives -1 for a value not in MODES, so (-1 + 1) % length picks the first
            // mode; otherwise the modulo wraps the last mode back to the first.
            int i = Arrays.asList(SpeechSynthesizer.MODES).indexOf(ttsProvider);
            ttsProvider = SpeechSynthesizer.MODES[(i + 1) % SpeechSynthesizer.MODES.length];
            b.setMessage(ttsProviderLabel());
        }).bounds(x, y + 52, 300, 20).build());

        addRenderableWidget(Button.builder(brainLabel(), b -> {
            // Same wrap-around as the provider button: with three BRAINS, index 2 (ollama) moves
            // to (2 + 1) % 3 = 0, bulut_ollama.
            int i = Arrays.asList(Settings.BRAINS).indexOf(brain);
            brain = Settings.BRAINS[(i + 1) % Settings.BRAINS.length];
            b.setMessage(brainLabel());
        }).bounds(x, y + 76, 300, 20).build());

        addRenderableWidget(Button.builder(microphoneLabel(), b -> {
            // The empty default acts as a final extra step: a device missing from the list gives
            // -1 and moves to the first device, the last device moves to the default, and with no
            // devices the choice stays at the default.
            int i = microphones.indexOf(microphone);
            microphone = (i + 1 < microphones.size()) ? microphones.get(i + 1) : "";
            b.setMessage(microphoneLabel());
        }).bounds(x, y + 100, 176, 20).build());

        // Kept in a variable so a tooltip can be attached before the button is added.
        Button open = Button.builder(openMicLabel(), b -> {
            openMic = !openMic;
            b.setMessage(openMicLabel());
        }).bounds(x + 180, y + 100, 120, 20).build();
        open.setTooltip(Tooltip.create(Component.translatable("araz_voice.ayar.acik_mikrofon.ipucu")));
        addRenderableWidget(open);

        addRenderableWidget(Button.builder(spokenLabel(), b -> {
            spokenReply = !spokenReply;
            b.setMessage(spokenLabel());
        }).bounds(x, y + 124, 146, 20).build());

        addRenderableWidget(Button.builder(unpromptedLabel(), b -> {
            unprompted = !unprompted;
            b.setMessage(unpromptedLabel());
        }).bounds(x + 154, y + 124, 146, 20).build());

        addRenderableWidget(Button.builder(Component.translatable("araz_voice.ayar.kaydet"), b -> {
            Settings s = Settings.get();
            // Key boxes are saved even when empty, which clears the config key and lets the
            // environment variable take over.
            s.key = keyBox.getValue().trim();
            s.geminiKey = geminiBox.getValue().trim();
            s.elevenKey = elevenBox.getValue().trim();
            String v = elevenVoiceBox.getValue().trim();
            // An empty voice box keeps the previous voice id instead of blanking it.
            if (!v.isEmpty()) s.elevenVoice = v;
            s.ttsProvider = this.ttsProvider;
            s.brain = this.brain;
            // Correcting a key should take effect right away.
            GroqClient.clearCooldowns();
            s.spokenReply = this.spokenReply;
            s.unprompted = this.unprompted;
            s.openMic = this.openMic;
            s.microphone = this.microphone;
            // The fields were set on the shared instance itself, and save repairs and writes that
            // same object.
            Settings.save(s);
            onClose();
        }).bounds(x, y + 156, 146, 20).build());

        addRenderableWidget(Button.builder(CommonComponents.GUI_CANCEL, b -> onClose())
                .bounds(x + 154, y + 156, 146, 20).build());
    }

    private static String typed(EditBox box, String saved) {
        // A null box means the first init, so the saved value is used, with null turned into an
        // empty string.
        return box != null ? box.getValue() : saved == null ? "" : saved;
    }

    private Component ttsProviderLabel() {
        // A value outside MODES is labelled as otomatik, while the stored value stays unchanged
        // until the button is clicked.
        String m = Arrays.asList(SpeechSynthesizer.MODES).contains(ttsProvider) ? ttsProvider : "otomatik";
        return Component.translatable("araz_voice.ayar.seslendirici", Component.translatable("araz_voice.saglayici." + m));
    }

    private Component microphoneLabel() {
        // Names longer than 22 characters are cut to 21 plus an ellipsis, e.g. a 30-character name
        // is shown as 22 characters.
        Component name = microphone.isEmpty() ? Component.translatable("araz_voice.ayar.mikrofon.varsayilan")
                : Component.literal(microphone.length() > 22 ? microphone.substring(0, 21) + "…" : microphone);
        return Component.translatable("araz_voice.ayar.mikrofon", name);
    }

    private Component brainLabel() {
        // The brain value becomes part of the translation key, so each entry in BRAINS needs a
        // matching araz_voice.beyin key.
        return Component.translatable("araz_voice.ayar.beyin", Component.translatable("araz_voice.beyin." + brain));
    }

    private Component spokenLabel() {
        return Component.translatable("araz_voice.ayar.sesli",
                spokenReply ? CommonComponents.OPTION_ON : CommonComponents.OPTION_OFF);
    }

    private Component openMicLabel() {
        return Component.translatable("araz_voice.ayar.acik_mikrofon",
                openMic ? CommonComponents.OPTION_ON : CommonComponents.OPTION_OFF);
    }

    private Component unpromptedLabel() {
        return Component.translatable("araz_voice.ayar.kendiliginden",
                unprompted ? CommonComponents.OPTION_ON : CommonComponents.OPTION_OFF);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(g, mouseX, mouseY, partialTick);
        int cx = this.width / 2;
        // Matches the y used in init, so the title and description sit above the first row and the
        // two footer lines below the save row at y + 156.
        int y = this.height / 2 - 84;
        // Colours are ARGB values with a full 0xFF alpha byte.
        g.centeredText(this.font, this.title.getString(), cx, y - 36, 0xFFB79BE0);
        g.centeredText(this.font, Component.translatable("araz_voice.ayar.aciklama").getString(), cx, y - 20, 0xFFBBBBBB);
        g.centeredText(this.font, Component.translatable("araz_voice.ayar.gizlilik").getString(), cx, y + 184, 0xFF888888);
        g.centeredText(this.font, "console.groq.com/keys  ·  aistudio.google.com/apikey  ·  elevenlabs.io", cx, y + 196, 0xFF888888);
    }

    @Override
    public void onClose() {
        // Returns to the stored previous screen after both save and cancel.
        this.minecraft.gui.setScreen(previous);
    }
}
