/*
 * Stand-in for the L5iD sign-in and cloud-save service (see README): the static members that
 * MainActivity calls, kept in memory with no network. Each request ends at once; its status code
 * is 200 on success and 404 for an unknown key or a missing save.
 */
package com.level5.l5id;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class L5iD {
    static final int OK = 200;
    static final int NOT_FOUND = 404;

    static Context context;
    static String authUrl, apiUrl, saveUrl, apkey, version;
    static boolean needSignature;
    static String closeButtonText;

    static String udkey;
    static final List<String> udkeys = new ArrayList<>();
    static final Map<String, List<String>> gdkeys = new HashMap<>();
    static final Map<String, String> saves = new HashMap<>();
    static boolean linked;
    static int lastStatusCode;
    static int l5idStatusCode;
    static String cloudSaveData;

    public static void Init(Context _context, String _auth_url, String _api_url, String _save_url, String _apkey, String _version) {
        context = _context;
        authUrl = _auth_url;
        apiUrl = _api_url;
        saveUrl = _save_url;
        apkey = _apkey;
        version = _version;
    }

    public static String GetAndroidRequestVersion() {
        return version;
    }

    public static void SetUdkey(String _udkey) {
        udkey = _udkey;
        if (!udkeys.contains(_udkey)) {
            udkeys.add(_udkey);
            gdkeys.put(_udkey, new ArrayList<String>());
        }
    }

    public static String GetUdkey() {
        return udkey;
    }

    public static void NeedSignature(boolean _need) {
        needSignature = _need;
    }

    public static void SetWebViewCloseButtonText(String _text) {
        closeButtonText = _text;
    }

    /** Ends a request at once with the given status; true means the request was made. */
    static boolean end(int statusCode) {
        lastStatusCode = statusCode;
        return true;
    }

    /** Requests end as they are made. */
    public static boolean IsEndRequest() {
        return true;
    }

    public static int GetLastStatusCode() {
        return lastStatusCode;
    }

    /** Signs in with the udkey set, or with a new one when none is. */
    public static boolean Login() {
        if (udkey == null) {
            SetUdkey(UUID.randomUUID().toString());
        }
        return end(OK);
    }

    public static boolean StartAutoLinkDevice() {
        linked = udkey != null;
        return end(linked ? OK : NOT_FOUND);
    }

    public static boolean IsLinkedAccount() {
        return linked;
    }

    /** Adds a gdkey to the current udkey; one that has a gdkey gets another only when asked. */
    public static boolean CreateGdkey(boolean _create_on_exist_gdkey) {
        if (udkey == null) {
            return end(NOT_FOUND);
        }
        List<String> keys = gdkeys.get(udkey);
        if (keys.isEmpty() || _create_on_exist_gdkey) {
            keys.add(UUID.randomUUID().toString());
        }
        return end(OK);
    }

    public static int GetUdkeyCount() {
        return udkeys.size();
    }

    public static int GetGdkeysCount(int _udkeyIndex) {
        return gdkeys.get(udkeys.get(_udkeyIndex)).size();
    }

    public static String GetGdkey(int _udkeyIndex, int _gdkeyIndex) {
        return gdkeys.get(udkeys.get(_udkeyIndex)).get(_gdkeyIndex);
    }

    static boolean known(String _gdkey) {
        for (List<String> keys : gdkeys.values()) {
            if (keys.contains(_gdkey)) {
                return true;
            }
        }
        return false;
    }

    public static boolean L5iDStatus(String _gdkey) {
        l5idStatusCode = known(_gdkey) ? OK : NOT_FOUND;
        return end(l5idStatusCode);
    }

    public static int GetL5iDStatusCode() {
        return l5idStatusCode;
    }

    public static boolean UploadCloudSave(String _gdkey, String _data) {
        if (!known(_gdkey)) {
            return end(NOT_FOUND);
        }
        saves.put(_gdkey, _data);
        return end(OK);
    }

    public static boolean DownloadCloudSave(String _gdkey) {
        cloudSaveData = saves.get(_gdkey);
        return end(cloudSaveData != null ? OK : NOT_FOUND);
    }

    public static String GetCloudSaveData() {
        return cloudSaveData;
    }
}
