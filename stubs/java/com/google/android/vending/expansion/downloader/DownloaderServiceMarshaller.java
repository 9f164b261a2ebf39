/*
 * Stand-in for the expansion downloader library's DownloaderServiceMarshaller (see README): a
 * proxy that sends a client's calls to the download service's Messenger.
 */
package com.google.android.vending.expansion.downloader;

import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

/**
 * Builds an IDownloaderService whose calls each turn into one Message sent to the given Messenger,
 * with flags or the client Messenger as payload; a RemoteException is printed and dropped.
 */
public class DownloaderServiceMarshaller {
    public static final int MSG_REQUEST_CONTINUE_DOWNLOAD = 1;
    public static final int MSG_SET_DOWNLOAD_FLAGS = 2;
    public static final int MSG_REQUEST_CLIENT_UPDATE = 3;

    public static IDownloaderService CreateProxy(final Messenger msg) {
        return new IDownloaderService() {
            void send(int what, int arg, Object obj) {
                try {
                    msg.send(Message.obtain(null, what, arg, 0, obj));
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }

            public void requestContinueDownload() {
                send(MSG_REQUEST_CONTINUE_DOWNLOAD, 0, null);
            }

            public void setDownloadFlags(int flags) {
                send(MSG_SET_DOWNLOAD_FLAGS, flags, null);
            }

            public void onClientUpdated(Messenger clientMessenger) {
                send(MSG_REQUEST_CLIENT_UPDATE, 0, clientMessenger);
            }
        };
    }
}
