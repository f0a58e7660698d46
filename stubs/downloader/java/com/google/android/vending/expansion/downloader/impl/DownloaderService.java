/*
 * Stand-in for the store's expansion-file downloader library: the download service that the app
 * extends. The store here answers that the app is unlicensed; only a test's own call to
 * setLicensed(true) lets it deliver the voice-data file that stubs/ ships (voicedata.obb) to the
 * expansion path, a piece at a time, obeying pause, continue and the cellular download flag. Each
 * start of the service, and each client's update request, runs the download unless one is under way.
 */
package com.google.android.vending.expansion.downloader.impl;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.expansion.downloader.Helpers;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.google.android.vending.expansion.downloader.IDownloaderService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

public abstract class DownloaderService extends Service {
    public static final int NO_DOWNLOAD_REQUIRED = 0;
    public static final int DOWNLOAD_REQUIRED = 2;
    private static final int PIECE_SIZE = 4096;
    private static boolean licensed = false;

    private Messenger client;
    private int state;
    private int flags;
    private boolean paused;
    private byte[] data;
    private int written;
    private File target;

    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case DownloaderServiceMarshaller.MSG_REQUEST_CLIENT_UPDATE:
                    client = msg.replyTo;
                    if (underWay()) {
                        report(state);
                    } else {
                        begin();
                    }
                    break;
                case DownloaderServiceMarshaller.MSG_REQUEST_PAUSE_DOWNLOAD:
                    paused = true;
                    report(IDownloaderClient.STATE_PAUSED_BY_REQUEST);
                    break;
                case DownloaderServiceMarshaller.MSG_REQUEST_CONTINUE_DOWNLOAD:
                    paused = false;
                    handler.removeCallbacks(step);
                    handler.post(step);
                    break;
                case DownloaderServiceMarshaller.MSG_SET_DOWNLOAD_FLAGS:
                    flags = msg.arg1;
                    break;
            }
        }
    };
    private final Messenger messenger = new Messenger(handler);
    private final Runnable step = new Runnable() {
        @Override
        public void run() {
            deliverPiece();
        }
    };

    /** The store's answer to the licence check: unlicensed unless a test says otherwise. */
    public static void setLicensed(boolean storeLicensed) {
        licensed = storeLicensed;
    }

    /**
     * The notification PendingIntent is dropped here, unlike the library, which hands it to the
     * service so that its download notification can reopen the app.
     */
    public static int startDownloadServiceIfRequired(Context context, PendingIntent notificationClient,
            Class<?> serviceClass) throws PackageManager.NameNotFoundException {
        return startDownloadServiceIfRequired(context, new Intent(), serviceClass);
    }

    /** Starts the service unless the main expansion file of this version is already in place. */
    public static int startDownloadServiceIfRequired(Context context, Intent intent, Class<?> serviceClass)
            throws PackageManager.NameNotFoundException {
        // Only the main file's existence is checked, so only NO_DOWNLOAD_REQUIRED or
        // DOWNLOAD_REQUIRED come back, unlike the library, which also consults its download
        // records and can answer LVL_CHECK_REQUIRED.
        if (mainExpansionFile(context).exists()) {
            return NO_DOWNLOAD_REQUIRED;
        }
        context.startService(new Intent(context, serviceClass));
        return DOWNLOAD_REQUIRED;
    }

    private static File mainExpansionFile(Context context) throws PackageManager.NameNotFoundException {
        int versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        return new File(Helpers.generateSaveFileName(context, Helpers.getExpansionAPKFileName(context, true, versionCode)));
    }

    @Override
    public IBinder onBind(Intent intent) {
        return messenger.getBinder();
    }

    /** The last client has unbound: it is told nothing more. */
    @Override
    public boolean onUnbind(Intent intent) {
        client = null;
        return false;
    }

    /** Like the store's service, a start runs the download anew unless one is under way. */
    @Override
    public int onStartCommand(Intent intent, int startFlags, int startId) {
        if (!underWay()) {
            begin();
        }
        return START_NOT_STICKY;
    }

    /** Running or paused; one that never began, completed, or failed is not. */
    private boolean underWay() {
        return state > 1 && state < IDownloaderClient.STATE_FAILED_UNLICENSED && state != IDownloaderClient.STATE_COMPLETED;
    }

    private void begin() {
        written = 0;
        paused = false;
        report(IDownloaderClient.STATE_FETCHING_URL);
        if (!licensed) {
            report(IDownloaderClient.STATE_FAILED_UNLICENSED);
            return;
        }
        try (InputStream in = DownloaderService.class.getResourceAsStream("/voicedata.obb")) {
            data = in.readAllBytes();
            target = mainExpansionFile(this);
            target.getParentFile().mkdirs();
            new File(target.getPath() + ".tmp").delete();
        } catch (Exception e) {
            report(IDownloaderClient.STATE_FAILED);
            return;
        }
        report(IDownloaderClient.STATE_CONNECTING);
        handler.post(step);
    }

    private void deliverPiece() {
        if (paused) {
            return;
        }
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        if (network != null && network.getType() == ConnectivityManager.TYPE_MOBILE
                && (flags & IDownloaderService.FLAGS_DOWNLOAD_OVER_CELLULAR) == 0) {
            paused = true;
            report(IDownloaderClient.STATE_PAUSED_NEED_CELLULAR_PERMISSION);
            return;
        }
        if (state != IDownloaderClient.STATE_DOWNLOADING) {
            report(IDownloaderClient.STATE_DOWNLOADING);
        }
        File partial = new File(target.getPath() + ".tmp");
        int length = Math.min(PIECE_SIZE, data.length - written);
        try (FileOutputStream out = new FileOutputStream(partial, true)) {
            out.write(data, written, length);
        } catch (Exception e) {
            report(IDownloaderClient.STATE_FAILED);
            return;
        }
        written += length;
        Message progress = Message.obtain(null, DownloaderClientMarshaller.MSG_ONDOWNLOADPROGRESS);
        Bundle values = new Bundle();
        values.putLong("total", data.length);
        values.putLong("progress", written);
        progress.setData(values);
        send(progress);
        if (written < data.length) {
            handler.post(step);
        } else if (partial.renameTo(target)) {
            report(IDownloaderClient.STATE_COMPLETED);
        } else {
            report(IDownloaderClient.STATE_FAILED);
        }
    }

    private void report(int newState) {
        state = newState;
        send(Message.obtain(null, DownloaderClientMarshaller.MSG_ONDOWNLOADSTATE_CHANGED, newState, 0));
    }

    private void send(Message msg) {
        if (client != null) {
            try {
                client.send(msg);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }
}
