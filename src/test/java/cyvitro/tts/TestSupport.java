package cyvitro.tts;

import android.content.Context;
import android.os.Environment;
import android.support.v4.content.FileProvider;

import com.google.android.vending.expansion.downloader.impl.DownloaderService;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Map;

import cyvitro.tts.ttsservice.CheckTtsData;

/** Voice data for the tests, and the static state that the app keeps for the life of its process. */
public final class TestSupport {
    public static File expansionFile(Context context) {
        String pkg = context.getPackageName();
        return new File(Environment.getExternalStorageDirectory(), "Android/obb/" + pkg + "/main.1." + pkg + ".obb");
    }

    /** Puts the voice-data file that the store stand-in ships where the app looks for it. */
    public static File installShippedVoiceData(Context context) throws Exception {
        File obb = expansionFile(context);
        obb.getParentFile().mkdirs();
        try (InputStream in = TestSupport.class.getResourceAsStream("/voicedata.obb")) {
            Files.copy(in, obb.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        return obb;
    }

    /** Writes voice data whose config entry lists the given voices, a line each. */
    public static File installVoiceData(Context context, String... voiceLines) throws Exception {
        File obb = expansionFile(context);
        obb.getParentFile().mkdirs();
        byte[] cfg = (String.join("\n", voiceLines) + "\n").getBytes(StandardCharsets.UTF_8);
        try (TarArchiveOutputStream tar = new TarArchiveOutputStream(new FileOutputStream(obb))) {
            TarArchiveEntry entry = new TarArchiveEntry("baratinoo.cfg");
            entry.setSize(cfg.length);
            tar.putArchiveEntry(entry);
            tar.write(cfg);
            tar.closeArchiveEntry();
        }
        return obb;
    }

    public static void resetProcessState() {
        for (String flag : new String[] {"finishAfterInstall", "downloading", "failed", "needsRetry", "installing"}) {
            ReflectionHelpers.setStaticField(CheckTtsData.class, flag, false);
        }
        DownloaderService.setLicensed(false);
        // FileProvider keeps the roots it resolved; each test has its own external storage
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
    }
}
