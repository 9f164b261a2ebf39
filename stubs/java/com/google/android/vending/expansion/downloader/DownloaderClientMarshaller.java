/*
 * Stand-in for the expansion downloader library's DownloaderClientMarshaller (see README): the
 * client's stub, which binds the download service and hands the service's messages to the
 * client, and the start of the service when the expansion file is missing.
 */
package com.google.android.vending.expansion.downloader;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import java.io.File;

public class DownloaderClientMarshaller {
    public static final int MSG_ONDOWNLOADSTATE_CHANGED = 10;
    public static final int MSG_ONDOWNLOADPROGRESS = 11;
    public static final String PARAM_NEW_STATE = "newState";
    public static final String PARAM_OVERALL_TOTAL = "overallTotal";
    public static final String PARAM_OVERALL_PROGRESS = "overallProgress";
    public static final String EXTRA_PENDING_INTENT = "EPI";

    public static final int NO_DOWNLOAD_REQUIRED = 0;
    public static final int DOWNLOAD_REQUIRED = 2;

    public static IStub CreateStub(final IDownloaderClient itf, final Class<?> downloaderService) {
        return new IStub() {
            final Messenger messenger = new Messenger(new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    Bundle b = msg.getData();
                    switch (msg.what) {
                        case MSG_ONDOWNLOADSTATE_CHANGED:
                            itf.onDownloadStateChanged(b.getInt(PARAM_NEW_STATE));
                            break;
                        case MSG_ONDOWNLOADPROGRESS:
                            itf.onDownloadProgress(new DownloadProgressInfo(
                                    b.getLong(PARAM_OVERALL_TOTAL), b.getLong(PARAM_OVERALL_PROGRESS)));
                            break;
                        // Any other message code is ignored here, including the library's own
                        // service-connected message.
                        default:
                            break;
                    }
                }
            });

            final ServiceConnection connection = new ServiceConnection() {
                public void onServiceConnected(ComponentName name, IBinder service) {
                    itf.onServiceConnected(new Messenger(service));
                }

                public void onServiceDisconnected(ComponentName name) {
                }
            };

            public Messenger getMessenger() {
                return messenger;
            }

            public void connect(Context c) {
                c.bindService(new Intent(c, downloaderService), connection, Context.BIND_AUTO_CREATE);
            }

            public void disconnect(Context c) {
                c.unbindService(connection);
            }
        };
    }

    /**
     * NO_DOWNLOAD_REQUIRED when main.<versionCode>.<package>.obb is in the obb dir; else the
     * service is started with the pending intent and DOWNLOAD_REQUIRED is returned.
     */
    public static int startDownloadServiceIfRequired(Context context, PendingIntent notificationClient,
                                                     Class<?> serviceClass) throws PackageManager.NameNotFoundException {
        int versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        // The stub decides only by whether this file exists. The library's version also consults
        // its downloads database and can return a licence-check-required result, which this stub
        // never gives.
        if (new File(context.getObbDir(), "main." + versionCode + "." + context.getPackageName() + ".obb").exists()) {
            return NO_DOWNLOAD_REQUIRED;
        }
        context.startService(new Intent(context, serviceClass).putExtra(EXTRA_PENDING_INTENT, notificationClient));
        return DOWNLOAD_REQUIRED;
    }
}
