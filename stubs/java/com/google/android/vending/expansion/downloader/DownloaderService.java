/*
 * Stand-in for the expansion downloader library's DownloaderService (see README). It keeps its
 * clients, checks the licence with the key and salt that its subclass gives, and sends the answer
 * to its clients as a state. It downloads nothing: the licence server stand-in always refuses.
 */
package com.google.android.vending.expansion.downloader;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.provider.Settings;

import com.google.android.vending.licensing.AESObfuscator;
import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.LicenseCheckerCallback;
import com.google.android.vending.licensing.ServerManagedPolicy;

import java.util.ArrayList;
import java.util.List;

public abstract class DownloaderService extends Service implements LicenseCheckerCallback {
    final List<Messenger> clients = new ArrayList<>();
    int state;
    long overallTotal;
    long overallProgress;
    LicenseChecker checker;

    final Messenger messenger = new Messenger(new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case DownloaderServiceMarshaller.MSG_REQUEST_CLIENT_UPDATE:
                    Messenger client = (Messenger) msg.obj;
                    clients.add(client);
                    sendProgress(client);
                    if (state != 0) {
                        sendState(client);
                    }
                    break;
                case DownloaderServiceMarshaller.MSG_REQUEST_CONTINUE_DOWNLOAD:
                    checkLicense();
                    break;
                default:
                    break;
            }
        }
    });

    public abstract String getPublicKey();

    public abstract byte[] getSALT();

    @Override
    public IBinder onBind(Intent intent) {
        return messenger.getBinder();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        checkLicense();
        return START_NOT_STICKY;
    }

    void checkLicense() {
        if (checker == null) {
            String deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
            checker = new LicenseChecker(this,
                    new ServerManagedPolicy(this, new AESObfuscator(getSALT(), getPackageName(), deviceId)),
                    getPublicKey());
        }
        checker.checkAccess(this);
    }

    @Override
    public void onDestroy() {
        if (checker != null) {
            checker.onDestroy();
        }
        super.onDestroy();
    }

    /** Licensed, but the stand-in has no download behind the licence: nothing is sent. */
    public void allow(int reason) {
    }

    /**
     * The reason is ignored, and every refusal becomes STATE_FAILED_UNLICENSED. The library
     * instead maps a retry reason to a failure to fetch the download URLs.
     */
    public void dontAllow(int reason) {
        setState(IDownloaderClient.STATE_FAILED_UNLICENSED);
    }

    public void applicationError(int errorCode) {
        setState(IDownloaderClient.STATE_FAILED);
    }

    void setState(int newState) {
        state = newState;
        for (Messenger client : clients) {
            sendState(client);
        }
    }

    void sendState(Messenger client) {
        Bundle b = new Bundle();
        b.putInt(DownloaderClientMarshaller.PARAM_NEW_STATE, state);
        send(client, DownloaderClientMarshaller.MSG_ONDOWNLOADSTATE_CHANGED, b);
    }

    void sendProgress(Messenger client) {
        Bundle b = new Bundle();
        b.putLong(DownloaderClientMarshaller.PARAM_OVERALL_TOTAL, overallTotal);
        b.putLong(DownloaderClientMarshaller.PARAM_OVERALL_PROGRESS, overallProgress);
        send(client, DownloaderClientMarshaller.MSG_ONDOWNLOADPROGRESS, b);
    }

    static void send(Messenger client, int what, Bundle data) {
        Message m = Message.obtain(null, what);
        m.setData(data);
        try {
            client.send(m);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }
}
