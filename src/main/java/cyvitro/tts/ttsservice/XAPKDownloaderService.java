package cyvitro.tts.ttsservice;

import com.google.android.vending.expansion.downloader.impl.DownloaderService;

/**
 * The download service for this app's voice data: CheckTtsData starts and binds it, and
 * XAPKAlarmReceiver restarts it.
 */
public class XAPKDownloaderService extends DownloaderService {
}
