/*
 * Stand-in for the native voice engine that SynthProxy loads, which cannot be had here: a Robolectric
 * shadow answering SynthProxy's native methods, registered for every Robolectric run in
 * robolectric.properties. Plain, but computed from its input: init reads the voices from the config
 * entry of the voice data file (config path "<file>@<entry>", a line a voice, six tab-separated
 * fields); speech is a 16-bit mono tone whose length follows the text and the rate property,
 * delivered through SynthProxy's own callbacks between a new-voice and an end-of-speech event.
 */
package cyvitro.tts;

import android.content.Context;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;

import org.apache.commons.codec.net.URLCodec;
import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

@Implements(SynthProxy.class)
public class ShadowSynthProxy {
    private static final int FIELDS = 6;
    private static final int CHUNK_BYTES = 4096;

    @RealObject
    private SynthProxy realProxy;
    private final List<String> voices = new ArrayList<>();
    private final Map<Integer, Integer> properties = new HashMap<>();
    private volatile boolean stopRequested;

    @Implementation
    protected int baratinooInit(String configFile, String logFile, Object context) {
        int at = configFile.lastIndexOf('@');
        if (at < 0) {
            return SynthProxy.INVALID_PARAMETER;
        }
        String entryName = configFile.substring(at + 1);
        try (TarArchiveInputStream archive = new TarArchiveInputStream(new FileInputStream(configFile.substring(0, at)))) {
            TarArchiveEntry entry;
            while ((entry = archive.getNextTarEntry()) != null) {
                if (entry.isFile() && entry.getName().equals(entryName)) {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(archive, StandardCharsets.UTF_8));
                    String line;
                    while ((line = reader.readLine()) != null) {
                        String[] fields = line.split("\t", -1);
                        if (fields.length == FIELDS) {
                            voices.addAll(List.of(fields));
                        }
                    }
                    break;
                }
            }
        } catch (Exception e) {
            return SynthProxy.ERROR;
        }
        if (voices.isEmpty()) {
            return SynthProxy.ERROR;
        }
        for (int id : new int[] {1, 2, 3, 4, 5, 9}) {
            properties.put(id, 100);
        }
        properties.put(6, 0);
        properties.put(7, 16000);
        return SynthProxy.SUCCESS;
    }

    @Implementation
    protected void baratinooTerminate() {
        voices.clear();
    }

    @Implementation
    protected String[] baratinooGetVoices() {
        return voices.toArray(new String[0]);
    }

    /** Framework levels: language, country and variant match, language and country, language alone. */
    @Implementation
    protected int baratinooCanSpeak(int voice, String language, String country, String variant) {
        if (!knows(voice) || language == null) {
            return TextToSpeech.LANG_NOT_SUPPORTED;
        }
        int base = voice * FIELDS;
        String tagLanguage = voices.get(base + 1).split("-")[0];
        if (!language.equalsIgnoreCase(voices.get(base + 2)) && !language.equalsIgnoreCase(tagLanguage)) {
            return TextToSpeech.LANG_NOT_SUPPORTED;
        }
        if (country == null || country.isEmpty() || !country.equalsIgnoreCase(voices.get(base + 3))) {
            return TextToSpeech.LANG_AVAILABLE;
        }
        if (variant != null && !variant.isEmpty() && variant.equalsIgnoreCase(voices.get(base + 4))) {
            return TextToSpeech.LANG_COUNTRY_VAR_AVAILABLE;
        }
        return TextToSpeech.LANG_COUNTRY_AVAILABLE;
    }

    @Implementation
    protected int baratinooGetProperty(int id) {
        return properties.getOrDefault(id, 0);
    }

    @Implementation
    protected int baratinooSetProperty(int id, int value) {
        properties.put(id, value);
        return SynthProxy.SUCCESS;
    }

    @Implementation
    protected void baratinooStop() {
        stopRequested = true;
    }

    @Implementation
    protected int baratinooSynthesizeToCallback(int voice, String text) {
        if (!knows(voice)) {
            return SynthProxy.INVALID_PARAMETER;
        }
        stopRequested = false;
        ReflectionHelpers.callInstanceMethod(realProxy, "writeEventCallBack", ClassParameter.from(BaratinooEvent.class,
                new BaratinooNewvoiceEvent("newvoice", 0, voices.get(voice * FIELDS), voices.get(voice * FIELDS + 1))));
        byte[] pcm = speech(text);
        for (int offset = 0; offset < pcm.length; offset += CHUNK_BYTES) {
            if (stopRequested) {
                return SynthProxy.STOPPED;
            }
            int length = Math.min(CHUNK_BYTES, pcm.length - offset);
            byte[] chunk = new byte[length];
            System.arraycopy(pcm, offset, chunk, 0, length);
            ReflectionHelpers.callInstanceMethod(realProxy, "writeSignalCallBack",
                    ClassParameter.from(byte[].class, chunk), ClassParameter.from(int.class, length));
        }
        float seconds = pcm.length / 2f / baratinooGetProperty(7);
        ReflectionHelpers.callInstanceMethod(realProxy, "writeEventCallBack",
                ClassParameter.from(BaratinooEvent.class, new BaratinooEndofspeechEvent("endofspeech", seconds)));
        return SynthProxy.SUCCESS;
    }

    @Implementation
    protected int baratinooSynthesizeToFile(int voice, String text, String path, int mode) {
        if (!knows(voice)) {
            return SynthProxy.INVALID_PARAMETER;
        }
        byte[] pcm = speech(text);
        int rate = baratinooGetProperty(7);
        ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        header.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + pcm.length)
                .put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(rate).putInt(rate * 2).putShort((short) 2).putShort((short) 16)
                .put("data".getBytes(StandardCharsets.US_ASCII)).putInt(pcm.length);
        try (OutputStream out = new FileOutputStream(path)) {
            out.write(header.array());
            out.write(pcm);
        } catch (Exception e) {
            return SynthProxy.ERROR;
        }
        return SynthProxy.SUCCESS;
    }

    @Implementation
    protected static String baratinooGetUIDString(Object context) {
        Context c = (Context) context;
        String androidId = Settings.Secure.getString(c.getContentResolver(), Settings.Secure.ANDROID_ID);
        return UUID.nameUUIDFromBytes((c.getPackageName() + ":" + androidId).getBytes(StandardCharsets.UTF_8)).toString();
    }

    @Implementation
    protected static String baratinooPercentEncodeData(String data) throws Exception {
        return new URLCodec().encode(data, "UTF-8");
    }

    @Implementation
    protected static String baratinooGetTodayString() {
        return LocalDate.now().toString();
    }

    private boolean knows(int voice) {
        return voice >= 0 && voice < voices.size() / FIELDS;
    }

    /**
     * 60 ms of tone a character at rate 100, shorter as the rate (property 1) grows; pitch
     * (property 2) sets the tone, volume (property 5) its loudness.
     */
    private byte[] speech(String text) {
        int rate = Math.max(1, baratinooGetProperty(1));
        int sampleRate = baratinooGetProperty(7);
        int samples = (int) ((long) text.length() * sampleRate * 6 / rate);
        double frequency = 2.0 * baratinooGetProperty(2);
        double amplitude = Math.min(32767, 80 * baratinooGetProperty(5));
        ByteBuffer pcm = ByteBuffer.allocate(samples * 2).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < samples; i++) {
            pcm.putShort((short) (amplitude * Math.sin(2 * Math.PI * frequency * i / sampleRate)));
        }
        return pcm.array();
    }
}
