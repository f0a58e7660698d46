/*
 * Checks, downloads and installs the voice expansion file for the speech engine, and answers the
 * TTS voice-data check with the list of usable voices. checkVoiceData is the hub: with no
 * expansion file it starts the expansion downloader, whose state callbacks drive the progress UI
 * and call checkVoiceData again on completion. A file whose MD5 matches the reference is rewritten
 * by DataInstallTask with license and uid entries appended, and then checkVoiceData runs again. A
 * rewritten file no longer matches the MD5, so it is accepted only if its uid entry holds the
 * reference MD5 and this device's uid; then SynthProxy is probed for voices. Static flags are
 * shared by every instance of the activity and decide when it finishes and whether a second
 * install may start.
 */
package cyvitro.tts.ttsservice;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Messenger;
import android.speech.tts.TextToSpeech;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.google.android.vending.expansion.downloader.IDownloaderService;
import com.google.android.vending.expansion.downloader.IStub;
import com.google.android.vending.expansion.downloader.impl.DownloaderService;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.security.MessageDigest;
import java.util.ArrayList;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.apache.commons.compress.utils.IOUtils;

import cyvitro.tts.SynthProxy;

public class CheckTtsData extends Activity implements IDownloaderClient {
  /**
   * Static, so the state outlives one activity instance: while true the activity waits for a
   * download or install to end, back is ignored, and a new instance started meanwhile finishes at
   * once in onCreate.
   */
  private static boolean finishAfterInstall = false;
  /**
   * Set by running-download states; STATE_COMPLETED triggers a recheck only when this is set, and
   * failure states use it to decide whether to show Retry.
   */
  private static boolean downloading = false;
  /**
   * Set by pause states so that onPause finishes the activity; onPause clears it again, and so
   * does Resume.
   */
  private static boolean failed = false;
  /**
   * Marks that a pause happened, so a later failure state reruns checkVoiceData instead of showing
   * Retry.
   */
  private static boolean needsRetry = false;
  /**
   * True while a DataInstallTask runs; checkVoiceData starts no second task while it is set.
   */
  private static boolean installing = false;
  private final Context context = this;
  /**
   * Set when a download starts, so the ready toast is shown once after the install pass completes.
   */
  private boolean announceReady = false;
  private String logTag;
  /**
   * A 20-character code entered in or loaded for activation; the empty string means none is known
   * and is what lets the activation dialog appear.
   */
  private String activationCode;
  private IDownloaderService downloaderService = null;
  /**
   * Receives downloader service callbacks for this activity; it is connected before a download
   * starts and disconnected on finish and destroy.
   */
  private IStub downloaderStub = new DownloaderClientMarshaller.Stub(this, XAPKDownloaderService.class);
  private ProgressBar progressBar;
  private TextView progressText;
  private Button cancelButton;
  private CheckBox cellularCheckBox;
  private AlertDialog activationDialog;

  /**
   * Returns 0 when the file's MD5, written as 32 lowercase hex digits, equals md5Ref ignoring
   * case, 1 when it differs, and -1 on any read or digest error.
   */
  private static int checkMd5(File fileToCheck, String md5Ref) {
    try {
      MessageDigest md5 = MessageDigest.getInstance("MD5");
      InputStream in = new FileInputStream(fileToCheck);
      byte[] buffer = new byte[4096];
      int bytesRead;
      while ((bytesRead = in.read(buffer)) > 0) {
        md5.update(buffer, 0, bytesRead);
      }
      in.close();

      byte[] md5Sum = md5.digest();

      StringBuilder sb = new StringBuilder(32);
      // Each digest byte gives two digits, high nibble first: 0xAB becomes 'a' then 'b', and 0x05
      // becomes '0' then '5'.
      for (int i = 0; i < 16; i++) {
        int b = (int) (md5Sum[i] & 0xf0) >> 4;
        sb.append((char) (b > 9 ? b - 10 + 'a' : b + '0'));
        b = (int) (md5Sum[i] & 0xf);
        sb.append((char) (b > 9 ? b - 10 + 'a' : b + '0'));
      }
      return md5Ref.equalsIgnoreCase(sb.toString()) ? 0 : 1;
    } catch (Exception e) {
    }
    return -1;
  }

  /**
   * Looks for the first file entry whose name ends with the decoded Base64 prefix plus ".uid" and
   * reads it whole. Returns 0 only when its text is exactly md5Ref, newline, uid, newline, as
   * DataInstallTask writes it; 1 when it differs or no such entry exists; and -1 on read errors.
   */
  private static int checkUidEntry(File fileToCheck, String uid, String md5Ref) {
    try {
      String idEntry1 = new String(Base64.decode("YmFyYXRpbm9v", Base64.URL_SAFE)) + ".uid";
      InputStream in = new FileInputStream(fileToCheck);
      TarArchiveInputStream archive = new TarArchiveInputStream(in);
      TarArchiveEntry entry;
      String uidString = "";
      while ((entry = archive.getNextTarEntry()) != null) {
        if (entry.isFile() && entry.getName().endsWith(idEntry1)) {
          byte[] buffer = new byte[(int) entry.getSize()];
          int bytesRead = IOUtils.readFully(archive, buffer);
          // A short read leaves uidString empty and the scan continues, so a truncated entry
          // counts as absent.
          if (bytesRead == buffer.length) {
            uidString = new String(buffer);
            break;
          }
        }
      }
      archive.close();

      return (md5Ref + "\n" + uid + "\n").equals(uidString) ? 0 : 1;
    } catch (Exception e) {
    }
    return -1;
  }

  /**
   * Posts the toast to the UI thread, so callers need not be on it.
   */
  private void showToast(final String text) {
    try {
      ((Activity) context).runOnUiThread(new Runnable() {
        public void run() {
          Toast toast = Toast.makeText(context, text, Toast.LENGTH_SHORT);
          toast.show();
        }
      });
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Deletes children before the directory itself, since File.delete fails on a non-empty
   * directory; list() returns null for a plain file or a missing path, which ends the recursion.
   */
  private void deleteRecursive(String path) {
    File fileOrDirectory = new File(path);

    String[] list = fileOrDirectory.list();
    if (list != null) {
      for (String s : list) {
        deleteRecursive(path + "/" + s);
      }
    }

    fileOrDirectory.delete();
  }

  /**
   * Shown only while no activation code is known. The layout and the text field are looked up by
   * resource name, so a layout called "code" holding a view with id "code" must exist.
   */
  private synchronized void showActivationDialog() {
    if (activationCode.equals("")) {
      LayoutInflater layoutInf = LayoutInflater.from(context);
      View promptsView = layoutInf.inflate(context.getResources()
              .getIdentifier("code", "layout", context.getPackageName()), null);

      AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
      alertDialogBuilder.setView(promptsView);

      final EditText editText = (EditText) promptsView.findViewById(context.getResources()
              .getIdentifier("code", "id", context.getPackageName()));

      editText.setHint("Enter your code here");
      alertDialogBuilder
              .setCancelable(true)
              .setTitle("Activation Code")
              .setPositiveButton(android.R.string.ok,
                      new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                          // Only a code of exactly 20 characters is saved and starts a new check;
                          // anything else just closes the dialog without reporting a result.
                          if (editText.getText().length() == 20) {
                            activationCode = editText.getText().toString();
                            TtsHelper.saveCoupon(context, activationCode);
                            checkVoiceData();
                          }
                          dialog.cancel();
                          dialog.dismiss();
                        }
                      })
              .setCancelable(false)
              .setNegativeButton(android.R.string.cancel,
                      new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                          dialog.cancel();
                          dialog.dismiss();
                          // Cancelling is treated as missing voice data: the check fails and the
                          // activity may finish.
                          reportUnavailable();
                        }
                      });

      activationDialog = alertDialogBuilder.create();
      activationDialog.show();
    }
  }

  /**
   * Fails the voice-data check. It broadcasts the data-installed action with 0 to this package
   * only and returns CHECK_VOICE_DATA_FAIL, listing the engine's language as unavailable. It
   * finishes only when finishAfterInstall was set, clearing that flag first.
   */
  private synchronized void reportUnavailable() {
    Intent intent = new Intent(TextToSpeech.Engine.ACTION_TTS_DATA_INSTALLED);
    intent.putExtra("android.speech.tts.engine.TTS_DATA_INSTALLED", 0);
    intent.setPackage(getPackageName());
    sendBroadcast(intent);

    ArrayList<String> available = new ArrayList<>();
    ArrayList<String> unavailable = new ArrayList<>();

    Intent returnData = new Intent();
    String langCode = TtsHelper.getResourceString(context, "language_code");
    // For Arabic codes, each occurrence of the first three characters is replaced with "ara".
    if (langCode.startsWith("ar")) {
      langCode = langCode.replace(langCode.subSequence(0, 3), "ara");
    }
    unavailable.add(langCode);
    returnData.putExtra(TextToSpeech.Engine.EXTRA_AVAILABLE_VOICES, available);
    returnData.putExtra(TextToSpeech.Engine.EXTRA_UNAVAILABLE_VOICES, unavailable);
    setResult(TextToSpeech.Engine.CHECK_VOICE_DATA_FAIL, returnData);

    if (finishAfterInstall) {
      finishAfterInstall = false;
      try {
        // Disconnecting stops downloader callbacks from reaching an activity that is about to
        // finish.
        downloaderStub.disconnect(context);
        downloaderService = null;
      } catch (Exception e) {
        e.printStackTrace();
      }
      finish();
    }
  }

  /**
   * Starts the engine on the installed file and lists each voice that can actually synthesize.
   * With none, it falls back to reportUnavailable; otherwise it broadcasts the data-installed
   * action with 1 and returns CHECK_VOICE_DATA_PASS.
   */
  private synchronized void reportAvailableVoices() {
    ArrayList<String> available = new ArrayList<>();
    SynthProxy proxy = null;
    try {
      // The configuration is addressed inside the expansion file by appending "@baratinoo.cfg" to
      // its path; any construction failure leaves proxy null and the voice list empty.
      String cfgPath = TtsHelper.getExpansionFilePath(context) + "@baratinoo.cfg";
      String logPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/" + context.getPackageName() + "/baratinoo.log";
      proxy = new SynthProxy(cfgPath, logPath, context);
    } catch (Exception ignored) {
    }

    if (proxy != null) {
      try {
        String[] desc = proxy.baratinooGetVoices();
        // Descriptors come in groups of six strings; an array whose length is not a multiple of
        // six is ignored entirely.
        if ((desc != null) && (desc.length % 6 == 0)) {
          for (int i = 0; i < (desc.length / 6); i++) {
            String voice = "";
            // Fields 2, 3 and 4 of each group are joined with hyphens, skipping empty ones: "fr",
            // "FR", "" gives "fr-FR".
            if (desc[2 + 6 * i].length() > 0) {
              voice += desc[2 + 6 * i];
            }
            if (desc[3 + 6 * i].length() > 0) {
              voice = voice + "-" + desc[3 + 6 * i];
            }
            if (desc[4 + 6 * i].length() > 0) {
              voice = voice + "-" + desc[4 + 6 * i];
            }

            try {
              // An empty synthesis with voice index i serves as a probe; only voices returning
              // SUCCESS are listed, and a repeated name is added once.
              int test = proxy.baratinooSynthesizeToCallback(i, "");
              if (test == SynthProxy.SUCCESS) {
                if (voice.startsWith("ar")) {
                  voice = voice.replace(voice.subSequence(0, 3), "ara");
                }
                if (!available.contains(voice)) {
                  available.add(voice);
                }
              }
            } catch (Exception ignored) {
            }
          }
        }
      } catch (Exception ignored) {
      }
      // The proxy is shut down before any result is reported, whether listing succeeded or not.
      proxy.shutdown();
    }

    if (available.isEmpty()) {
      reportUnavailable();
    } else {
      Intent intent = new Intent(TextToSpeech.Engine.ACTION_TTS_DATA_INSTALLED);
      intent.putExtra("android.speech.tts.engine.TTS_DATA_INSTALLED", 1);
      intent.setPackage(getPackageName());
      sendBroadcast(intent);

      Intent returnData = new Intent();
      returnData.putExtra(TextToSpeech.Engine.EXTRA_AVAILABLE_VOICES, available);
      returnData.putExtra(TextToSpeech.Engine.EXTRA_UNAVAILABLE_VOICES, new ArrayList<String>());
      setResult(TextToSpeech.Engine.CHECK_VOICE_DATA_PASS, returnData);
      if (finishAfterInstall) {
        finishAfterInstall = false;
        try {
          downloaderStub.disconnect(context);
          downloaderService = null;
        } catch (Exception e) {
          e.printStackTrace();
        }
        finish();
      }
    }
  }

  /**
   * Chooses the next step from the state of the expansion file. It is re-entered from the install
   * task, download callbacks, the activation dialog and Retry buttons; synchronized keeps these
   * calls from interleaving.
   */
  final synchronized void checkVoiceData() {
    // With no expansion file, a download must start, or there is nothing to offer.
    if (!TtsHelper.isExpansionFileAvailable(context)) {
      finishAfterInstall = true;
      int start = startDownloadIfNeeded();
      // The service reports that no download is needed, yet the file is missing, so the check
      // fails.
      if (start == DownloaderService.NO_DOWNLOAD_REQUIRED) {
        showToast("No voice data available.");
        reportUnavailable();
      } else {
        announceReady = true;
        showDownloadProgress();
      }
    } else {
      String uid = SynthProxy.baratinooGetUIDString(context);
      String md5ref = TtsHelper.getResourceString(context, "obb_md5");

      File fileToCheck = new File(TtsHelper.getExpansionFilePath(context));
      int md5Status = checkMd5(fileToCheck, md5ref);
      // A read error on the file fails the check without deleting it.
      if (md5Status < 0) {
        announceReady = false;
        reportUnavailable();
      } else if (md5Status > 0) {
        // the installed file no longer matches the reference md5; it must carry our uid entry
        int uidStatus = checkUidEntry(fileToCheck, uid, md5ref);
        if (uidStatus != 0) {
          showToast("Incorrect voice data. Please reinstall application.");
          announceReady = false;
          // A file that neither matches the reference MD5 nor carries a valid uid entry is
          // deleted, so the next check downloads it again.
          fileToCheck.delete();
          reportUnavailable();
        } else {
          ((Activity) context).runOnUiThread(new Runnable() {
            public void run() {
              cellularCheckBox.setVisibility(View.GONE);
              progressText.setText("Voice data ready.");
              progressBar.setProgress(progressBar.getMax());
              cancelButton.setText(android.R.string.ok);
              cancelButton.setOnClickListener(null);
              cancelButton.setVisibility(View.GONE);
            }
          });

          // The toast appears only after a download in this flow, and only once.
          if (announceReady) {
            showToast("Voice data ready.");
            announceReady = false;
          }
          reportAvailableVoices();
        }
      } else {
        // freshly downloaded file: install it
        finishAfterInstall = true;
        // The static flag prevents a second install when this is re-entered while a task still
        // runs.
        if (!installing) {
          new DataInstallTask(this, fileToCheck, uid, md5ref).execute();
        }
      }
    }
  }

  /**
   * Switches the shared button to Pause; the pause request is dropped if the service has not
   * connected yet.
   */
  private void showDownloadProgress() {
    ((Activity) context).runOnUiThread(new Runnable() {
      public void run() {
        cellularCheckBox.setVisibility(View.GONE);
        progressText.setText("Downloading voice data, please wait");
        progressBar.setProgress(0);
        cancelButton.setText("Pause");
        cancelButton.setOnClickListener(new Button.OnClickListener() {
          @Override
          public void onClick(View v) {
            if (downloaderService != null) {
              downloaderService.requestPauseDownload();
            }
          }
        });
        cancelButton.setVisibility(View.VISIBLE);
      }
    });
  }

  /**
   * Shows the paused state. Resume re-arms finishAfterInstall and clears failed, applies the
   * cellular checkbox as the download flags, and continues the download; if the service never
   * connected, the check fails instead.
   */
  private void showDownloadPaused() {
    ((Activity) context).runOnUiThread(new Runnable() {
      public void run() {
        progressText.setText("Download paused");
        cancelButton.setText("Resume");
        cancelButton.setOnClickListener(new Button.OnClickListener() {
          @Override
          public void onClick(View v) {
            finishAfterInstall = true;
            failed = false;
            if (downloaderService != null) {
              downloading = true;
              showDownloadProgress();
              if (cellularCheckBox.isChecked()) {
                downloaderService.setDownloadFlags(IDownloaderService.FLAGS_DOWNLOAD_OVER_CELLULAR);
              } else {
                downloaderService.setDownloadFlags(0);
              }
              downloaderService.requestContinueDownload();
            } else {
              reportUnavailable();
            }
          }
        });
        cancelButton.setVisibility(View.VISIBLE);
      }
    });
  }

  /**
   * Removes leftover files from an older layout, marked by baratinoo.cfg in the app's external
   * data directory. It then connects the stub and asks the downloader service to start, returning
   * its start code, or 0 if the package lookup fails.
   */
  private int startDownloadIfNeeded() {
    try {
      String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/" + getPackageName();
      File oldCfg = new File(path + "/baratinoo.cfg");
      if (oldCfg.exists()) {
        oldCfg.delete();
        oldCfg = new File(path + "/baratinoo.lic");
        oldCfg.delete();
        oldCfg = new File(path + "/baratinoo.versioncode");
        oldCfg.delete();
        deleteRecursive(path + "/data");
      }
    } catch (Exception e) {
    }
    int start = 0;
    try {
      // The stub is connected before starting so that progress and state callbacks reach this
      // activity.
      downloaderStub.connect(context);
      Intent launchIntent = new Intent(context, CheckTtsData.class);
      PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
      start = DownloaderService.startDownloadServiceIfRequired(context, pendingIntent, XAPKDownloaderService.class);
    } catch (PackageManager.NameNotFoundException e) {
      e.printStackTrace();
    }

    return start;
  }

  // implementation of IDownloaderClient
  @Override
  public final void onDownloadStateChanged(int newState) {
    // Each group of states updates the static flags and the shared UI; several states are matched
    // only by their numeric values.
    switch (newState) {
      // download running
      case STATE_FETCHING_URL:
      case STATE_CONNECTING:
      case STATE_DOWNLOADING:
        downloading = true;
        failed = false;
        needsRetry = false;
        showDownloadProgress();
        break;

      // download completed
      case STATE_COMPLETED:
        // Only a download seen running in this process leads to the recheck, so a repeated
        // completion event does not start a second install.
        if (downloading) {
          downloading = false;
          checkVoiceData();
        }
        break;

      // download paused
      case 6:
      case STATE_PAUSED_BY_REQUEST:
      case 10:
      case 11:
      case 13:
      case 14:
        // Pausing clears finishAfterInstall so back works again and sets failed so that leaving
        // the activity finishes it; needsRetry makes a later failure event rerun the check.
        finishAfterInstall = false;
        failed = true;
        needsRetry = true;
        showDownloadPaused();
        break;

      case STATE_FAILED_UNLICENSED:
      case 16:
        // The partial file is removed and the check failed only for a download that was running,
        // and only once.
        if (downloading) {
          downloading = false;
          String fullPath = TtsHelper.getExpansionFilePath(context);
          if (fullPath != null) {
            new File(fullPath).delete();
          }
          reportUnavailable();
        }
        break;

      // download paused, a cellular connection could be allowed
      case 8:
      case STATE_PAUSED_NEED_CELLULAR_PERMISSION:
      case 12:
        ((Activity) context).runOnUiThread(new Runnable() {
          public void run() {
            cellularCheckBox.setVisibility(View.VISIBLE);
            cellularCheckBox.setText("Allow download on cellular connection.");
            cellularCheckBox.setChecked(false);
          }
        });
        // Apart from showing the unchecked cellular checkbox, these states behave like the other
        // pauses; the checkbox choice is applied when the user presses Resume.
        finishAfterInstall = false;
        failed = true;
        needsRetry = true;
        showDownloadPaused();
        break;

      case 18:
      case STATE_FAILED:
        // A failure after a pause reruns the whole check instead of showing an error.
        if (needsRetry) {
          needsRetry = false;
          downloading = false;
          checkVoiceData();
        } else {
          // While downloading is set, the first failure event only clears it; the Retry screen
          // appears on a failure event that arrives with downloading already false.
          if (!downloading) {
            ((Activity) context).runOnUiThread(new Runnable() {
              public void run() {
                cellularCheckBox.setVisibility(View.GONE);
                progressText.setText("Download error");
                progressBar.setProgress(0);
                cancelButton.setText("Retry");
                cancelButton.setOnClickListener(new Button.OnClickListener() {
                  @Override
                  public void onClick(View v) {
                    checkVoiceData();
                  }
                });
                cancelButton.setVisibility(View.VISIBLE);
              }
            });
          } else {
            downloading = false;
          }
        }
        break;

      // sdcard full
      case 17:
        // Storage is full: the flags are cleared, and Retry reruns the full check, which starts
        // the download again if the file is still missing.
        needsRetry = false;
        downloading = false;
        ((Activity) context).runOnUiThread(new Runnable() {
          public void run() {
            cellularCheckBox.setVisibility(View.GONE);
            progressText.setText("Download error: sdcard full");
            progressBar.setProgress(0);
            cancelButton.setText("Retry");
            cancelButton.setOnClickListener(new Button.OnClickListener() {
              @Override
              public void onClick(View v) {
                checkVoiceData();
              }
            });
            cancelButton.setVisibility(View.VISIBLE);
          }
        });
        break;
    }
  }

  // implementation of IDownloaderClient
  @Override
  public final void onServiceConnected(Messenger messenger) {
    // Wraps the service messenger and hands it the stub's messenger, so the service sends its
    // callbacks to this client.
    downloaderService = new DownloaderServiceMarshaller.Proxy(messenger);
    try {
      downloaderService.onClientUpdated(downloaderStub.getMessenger());
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  // implementation of IDownloaderClient
  @Override
  public final void onDownloadProgress(DownloadProgressInfo progress) {
    // The download fills only the first half of the bar, leaving the rest for installation: with
    // max 100, 300 of 600 bytes gives 300*100/2/600 = 25.
    progressBar.setProgress((int) (progress.mOverallProgress * progressBar.getMax() / 2L / progress.mOverallTotal));
  }

  @Override
  public void onBackPressed() {
    // Back is ignored while a download or install is expected to finish the activity.
    if (!finishAfterInstall) {
      super.onBackPressed();
    }
  }

  @Override
  protected synchronized void onCreate(Bundle savedInstanceState) {
    logTag = TtsHelper.getResourceString(this, "voice_name") + "." + getClass().getSimpleName();
    super.onCreate(savedInstanceState);

    // A set static flag means another instance is already handling the download or install, so
    // this one closes at once.
    if (!finishAfterInstall) {
      // All views are looked up by resource name, so these names must exist in the data_progress
      // layout.
      setContentView(context.getResources().getIdentifier("data_progress", "layout", context.getPackageName()));
      cellularCheckBox = (CheckBox) findViewById(context.getResources().getIdentifier("cellularOK", "id", context.getPackageName()));
      cellularCheckBox.setVisibility(View.GONE);

      progressBar = (ProgressBar) findViewById(context.getResources().getIdentifier("progressBar", "id", context.getPackageName()));
      progressText = (TextView) findViewById(context.getResources().getIdentifier("progressText", "id", context.getPackageName()));
      cancelButton = (Button) findViewById(context.getResources().getIdentifier("cancelButton", "id", context.getPackageName()));

      // get activation code
      activationCode = TtsHelper.getVo2PublicKey(context);
      // The value from getVo2PublicKey wins. If it is empty, the saved coupon is used; a
      // 20-character value is saved as the coupon when none is stored yet.
      if (activationCode.equals("")) {
        activationCode = TtsHelper.getSavedCoupon(context);
      } else if (activationCode.length() == 20) {
        if (TtsHelper.getSavedCoupon(context).equals("")) {
          TtsHelper.saveCoupon(context, activationCode);
        }
      }
      checkVoiceData();
    } else {
      finish();
    }

    // Finishes when the check ended without leaving a download or install pending, or when a pause
    // state set failed.
    if (!finishAfterInstall || failed) {
      finish();
    }
  }

  @Override
  protected void onDestroy() {
    // Stops downloader callbacks from reaching a destroyed activity.
    downloaderStub.disconnect(context);
    super.onDestroy();
  }

  @Override
  public void onPause() {
    // After a pause or failure state, leaving the activity finishes it; the dialog is dismissed so
    // its window does not outlive the activity.
    if (failed) {
      finish();
    }
    failed = false;
    if (activationDialog != null) {
      activationDialog.dismiss();
    }
    super.onPause();
  }

  /**
   * Rewrites the expansion tar off the UI thread and reports the outcome on the UI thread, holding
   * the activity only weakly. It copies each entry, appends a license entry when needed, and adds
   * the uid entry that later checks look for.
   */
  static final class DataInstallTask extends AsyncTask {
    private WeakReference<CheckTtsData> activityRef;
    private File voiceFile;
    private String md5Hash;
    private String uidString;
    /**
     * Progress range for the copy, set in onPreExecute from the bar's current value and its
     * maximum.
     */
    private Integer startProgress = 0;
    private Integer endProgress = 0;

    /**
     * Result of checkLicenseEntry: 0 when the archive already has a license entry, 1 when it does
     * not, and -1 on a read error; any non-zero value makes the install fetch a license.
     */
    private int licenseStatus = -1;
    private byte[] licenseData = null;

    DataInstallTask(CheckTtsData activity, File originalFile, String uid, String md5) {
      activityRef = new WeakReference<>(activity);
      voiceFile = originalFile;
      md5Hash = md5;
      uidString = uid;
    }

    /**
     * Returns 0 at the first file entry whose name ends with the decoded Base64 prefix plus
     * ".lic", 1 if the scan ends without one, and -1 if reading fails.
     */
    private static int checkLicenseEntry(File fileToCheck) {
      try {
        String idEntry1 = new String(Base64.decode("YmFyYXRpbm9v", Base64.URL_SAFE)) + ".lic";
        InputStream in = new FileInputStream(fileToCheck);
        TarArchiveInputStream archive = new TarArchiveInputStream(in);
        TarArchiveEntry entry;
        while ((entry = archive.getNextTarEntry()) != null) {
          if (entry.isFile() && entry.getName().endsWith(idEntry1)) {
            archive.close();
            return 0;
          }
        }
        archive.close();
      } catch (Exception ignored) {
        return -1;
      }
      return 1;
    }

    /**
     * Returns 0 on success, 1 when the volume lacks room for a full copy, 2 when no license could
     * be fetched, and -1 on any other failure, in which case the partial backup is deleted.
     */
    private Integer installVoiceData() {
      CheckTtsData activity = activityRef.get();
      File backupFile = new File(voiceFile.getPath() + ".bak");
      try {
        if (licenseStatus != 0) {
          licenseData = TtsHelper.fetchLicense(activity);
          if (licenseData == null) {
            return 2;
          }
        }

        // The copy is written beside the original before the original is deleted, so free space
        // must hold the whole file.
        long space = voiceFile.getParentFile().getUsableSpace();
        long fileSize = voiceFile.length();
        if (fileSize > space) {
          return 1;
        }

        backupFile.createNewFile();

        InputStream in = new FileInputStream(voiceFile);
        OutputStream out = new FileOutputStream(backupFile);
        TarArchiveInputStream archiveIn = new TarArchiveInputStream(in);
        TarArchiveOutputStream archive = new TarArchiveOutputStream(out);
        TarArchiveEntry entryIn;
        TarArchiveEntry entry;
        // Progress is published before each entry is read, so the last value is sent after the
        // final entry.
        Integer progress[] = {startProgress};
        while (true) {
          publishProgress(progress);
          entryIn = archiveIn.getNextTarEntry();
          if (entryIn == null) {
            break;
          }
          archive.putArchiveEntry(entryIn);
          long bytesWritten = IOUtils.copy(archiveIn, archive);
          if (bytesWritten != entryIn.getSize()) {
            String tag = activity.logTag;
            new StringBuilder("obb entry copy : ").append(bytesWritten).append(" vs ").append(entryIn.getSize());
          }
          archive.closeArchiveEntry();
          // treat percentage
          int idx = (int) ((archive.getBytesWritten() * (endProgress - startProgress)) / fileSize);
          progress = new Integer[]{startProgress + idx};
        }

        if (licenseData != null) {
          entry = new TarArchiveEntry(new String(Base64.decode("YmFyYXRpbm9v", Base64.URL_SAFE)) + ".lic");
          entry.setSize(licenseData.length);
          archive.putArchiveEntry(entry);
          archive.write(licenseData);
          archive.closeArchiveEntry();
        }

        // The entry stores the MD5 of the file as downloaded, together with the device uid. The
        // rewritten file no longer has that MD5, so a matching uid entry is what marks it as
        // installed.
        String entryText = md5Hash + "\n" + uidString + "\n";
        entry = new TarArchiveEntry(new String(Base64.decode("YmFyYXRpbm9v", Base64.URL_SAFE)) + ".uid");
        entry.setSize(entryText.length());
        archive.putArchiveEntry(entry);
        archive.write(entryText.getBytes());

        archive.closeArchiveEntry();
        archive.close();
        archiveIn.close();

        // The original is replaced only after the new archive has been fully closed.
        voiceFile.delete();
        backupFile.renameTo(voiceFile);

      } catch (Exception e) {
        backupFile.delete();
        return -1;
      }
      return 0;
    }

    @Override
    protected final Object doInBackground(Object[] params) {
      return installVoiceData();
    }

    @Override
    protected final void onPostExecute(Object ret) {
      Integer result = (Integer) ret;
      final CheckTtsData activity = activityRef.get();
      if (activity != null) {
        // Success sends control back to checkVoiceData, which now finds the MD5 changed and
        // validates the uid entry.
        if (result == 0) {
          activity.progressBar.setProgress(endProgress);
          // loop again for postinstall
          activity.checkVoiceData();
        } else {
          if (result == 2) {
            activity.progressText.setText("Installation error : no activation");
            // Clearing the code lets the activation dialog appear on the next attempt.
            activity.activationCode = "";
          } else if (result == 1) {
            activity.progressText.setText("Installation error : sdcard full");
          } else {
            activity.progressText.setText("Installation error");
          }
          activity.progressBar.setProgress(0);
          activity.cancelButton.setText("Retry");
          activity.cancelButton.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
              activity.checkVoiceData();
            }
          });
          activity.cancelButton.setVisibility(View.VISIBLE);
        }
      }
      // Cleared on every outcome, even when the activity is gone, so a later check can start a new
      // install.
      installing = false;
    }

    @Override
    protected final void onPreExecute() {
      CheckTtsData activity = activityRef.get();
      if (activity == null) {
        return;
      }
      // Set before the worker starts so that re-entrant checks do not queue a second task.
      installing = true;
      activity.cellularCheckBox.setVisibility(View.GONE);
      activity.progressText.setText("Installing voice data, please wait");
      activity.cancelButton.setText(android.R.string.ok);
      activity.cancelButton.setOnClickListener(null);
      activity.cancelButton.setVisibility(View.GONE);
      startProgress = activity.progressBar.getProgress();
      endProgress = activity.progressBar.getMax();
      // The install starts 5% into the remaining range: progress 50 of max 100 becomes 50 +
      // 5*50/100 = 52.
      startProgress += (5 * (endProgress - startProgress)) / 100;

      // The archive is scanned here on the UI thread; with no license entry and no known code, the
      // user is asked for one.
      licenseStatus = checkLicenseEntry(voiceFile);
      if ((licenseStatus == 1) && (activity.activationCode.equals(""))) {
        activity.showActivationDialog();
      }
    }

    @Override
    protected final void onProgressUpdate(Object[] progress) {
      Integer[] prog = (Integer[]) progress;
      CheckTtsData activity = activityRef.get();
      if (activity != null) {
        activity.progressBar.setProgress(prog[0]);
      }
    }
  }
}
