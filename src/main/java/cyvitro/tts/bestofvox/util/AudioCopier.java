package cyvitro.tts.bestofvox.util;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

public final class AudioCopier {
  /**
   * Copies the source file over the destination, reading the whole source first so that a copy onto
   * itself leaves it whole. Returns false, leaving whatever was written, when either file cannot be
   * opened or the copy fails.
   */
  public static boolean copyFile(String srcPath, String dstPath) {
    try {
      byte[] data = Files.readAllBytes(Paths.get(srcPath));
      try (OutputStream out = new FileOutputStream(dstPath)) {
        out.write(data);
      }
      return true;
    } catch (Exception e) {
      e.printStackTrace();
      return false;
    }
  }
}
