// Stand-in for a sound card: the Java Sound provider that offers a fake microphone (plays a WAV file
// named by -Daraz.mic.wav) and a fake speaker (records to the WAV file named by -Daraz.speaker.file).
package standin.sound;

import javax.sound.sampled.Mixer;
import javax.sound.sampled.spi.MixerProvider;

/** Registered in META-INF/services; offers the two stand-in mixers. */
public final class StandInMixerProvider extends MixerProvider {
    static final StandInMixer MICROPHONE = new StandInMixer(true);
    static final StandInMixer SPEAKER = new StandInMixer(false);

    @Override
    public Mixer.Info[] getMixerInfo() {
        return new Mixer.Info[] {MICROPHONE.getMixerInfo(), SPEAKER.getMixerInfo()};
    }

    @Override
    public Mixer getMixer(Mixer.Info info) {
        // A null info asks for this provider's default mixer, here the speaker.
        if (info == null || info.equals(SPEAKER.getMixerInfo())) {
            return SPEAKER;
        }
        if (info.equals(MICROPHONE.getMixerInfo())) {
            return MICROPHONE;
        }
        throw new IllegalArgumentException("Mixer not provided here: " + info);
    }
}
