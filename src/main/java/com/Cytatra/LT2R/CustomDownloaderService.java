package com.Cytatra.LT2R;

import com.google.android.vending.expansion.downloader.DownloaderService;

/**
 * The expansion file download service. It checks the licence with the key and salt that
 * MainActivity.DL_Start stored.
 */
public class CustomDownloaderService extends DownloaderService {
    @Override
    public String getPublicKey() {
        return MainActivity.getPublicKey();
    }

    @Override
    public byte[] getSALT() {
        return MainActivity.getSALT();
    }
}
