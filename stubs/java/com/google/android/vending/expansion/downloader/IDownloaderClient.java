/*
 * Stand-in for the expansion downloader library's IDownloaderClient (see README): what the
 * download service tells its clients, and the states that the stand-in service sends.
 */
package com.google.android.vending.expansion.downloader;

import android.os.Messenger;

public interface IDownloaderClient {
    int STATE_FAILED_UNLICENSED = 15;
    int STATE_FAILED = 19;

    void onServiceConnected(Messenger m);

    void onDownloadStateChanged(int newState);

    void onDownloadProgress(DownloadProgressInfo progress);
}
