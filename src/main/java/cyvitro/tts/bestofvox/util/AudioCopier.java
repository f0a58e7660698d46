package cyvitro.tts.bestofvox.util;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public final class AudioCopier {
  /**
   * Copies the source file over the destination. Returns false, leaving whatever was written, when
   * either file cannot be opened or the copy fails.
   */
  public static boolean copyFile(String srcPath, String dstPath) {
    try (InputStream in = new FileInputStream(srcPath); OutputStream out = new FileOutputStream(dstPath)) {
      byte[] buffer = new byte[8192];
      int read;
      while ((read = in.read(buffer)) > 0) {
        out.write(buffer, 0, read);
      }
      return true;
    } catch (Exception e) {
      e.printStackTrace();
      return false;
    }
  }
}
