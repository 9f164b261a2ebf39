/*
 * Calls MainActivity's engine-facing methods one group at a time: PNG decoding, app and device
 * info, storage, window flags, toast, text entry, web view, browser, the L5iD account and cloud
 * save, the licence check and the storage permission. Each test runs on an activity that the
 * @Before method builds and takes through setup. Results are read from return values, from the
 * activity's package-visible fields and from Robolectric shadows. The shadows record started
 * intents, toasts, permission requests and loaded URLs instead of carrying them out.
 */
package com.Cytatra.LT2R;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Toast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

/** The engine's calls into the activity. */
@RunWith(RobolectricTestRunner.class)
public class EngineCallsTest {
    MainActivity activity;

    @Before
    public void start() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void pngDecodesToSizeAndPixels() throws Exception {
        // A 2×2 ARGB image is encoded as PNG with Java's ImageIO. GL_LoadPNG must return the width
        // and height first, then one ARGB int per pixel in row order, with the last pixel keeping
        // its 0x80 alpha.
        BufferedImage image = new BufferedImage(2, 2, BufferedImage.TYPE_INT_ARGB);
        int[] colours = {0xffff0000, 0xff00ff00, 0xff0000ff, 0x80ffffff};
        image.setRGB(0, 0, 2, 2, colours, 0, 2);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        assertArrayEquals(new int[] {2, 2, 0xffff0000, 0xff00ff00, 0xff0000ff, 0x80ffffff},
                MainActivity.GL_LoadPNG(png.toByteArray()));
    }

    @Test
    public void appVersionIsTheManifestVersionName() {
        // The expected value is the versionName Robolectric reads from this build's manifest.
        assertEquals("1.0.0", activity.OS_GetAppVersion());
    }

    @Test
    public void deviceLanguageIsEnglishByDefault() {
        // Robolectric's default locale is English, which must map to 0.
        assertEquals(0, activity.OS_GetDeviceLanguage());
    }

    @Test
    @Config(qualifiers = "fr")
    public void deviceLanguageFollowsTheLocale() {
        // The fr qualifier sets a French locale, which must map to 1.
        assertEquals(1, activity.OS_GetDeviceLanguage());
    }

    @Test
    public void storageNamesDirsCountsFreeBytesAndMakesNestedDirs() {
        assertEquals(activity.getFilesDir().toString(), activity.CARD_GetFilesDirName());
        assertEquals(activity.getExternalFilesDir(null).toString(), activity.CARD_GetExternalFilesDirName());
        // The arguments are block count 100, free blocks 20 and available blocks 10. The expected
        // 40960 is the 10 available blocks times the shadow's 4096-byte block size, so the free
        // count is not the one used.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100, 20, 10);
        assertEquals(10L * 4096, activity.CARD_GetAvailableBytes());
        File nested = new File(activity.getFilesDir(), "a/b/c");
        // The parents a and a/b do not exist yet, so a single call has to create all three levels.
        activity.CARD_CreateDirectory(nested.getPath());
        assertTrue(nested.isDirectory());
    }

    @Test
    public void keepScreenOnIsSetAndCleared() {
        activity.UI_SetIdleTimerDisabled(true);
        // Only the FLAG_KEEP_SCREEN_ON bit is checked, so other window flags do not affect the
        // result.
        assertNotEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        activity.UI_SetIdleTimerDisabled(false);
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Test
    public void toastShowsTheTextLong() {
        activity.UI_ShowToast("saved");
        assertEquals("saved", ShadowToast.getTextOfLatestToast());
        assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());
    }

    @Test
    public void textEntryShowsTheTextFollowsTypingAndEndsOnEnterOrBack() {
        // Mode 0 gives plain text entry here, and mode 1 is checked below to give a number input
        // type.
        activity.UI_StartEditText("abc", 0);
        assertTrue(activity.UI_GetEditState());
        assertTrue(activity.editWindow.isShowing());
        assertEquals("abc", activity.editText.getText().toString());
        assertEquals("abc", activity.UI_GetEditText());
        activity.editText.append("d");
        assertEquals("abcd", activity.UI_GetEditText());
        // Enter ends editing and hides the popup window.
        activity.editText.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        assertFalse(activity.UI_GetEditState());
        assertFalse(activity.editWindow.isShowing());

        activity.UI_StartEditText("12", 1);
        assertEquals("12", activity.UI_GetEditText());
        assertEquals(InputType.TYPE_CLASS_NUMBER, activity.editText.getInputType());
        // Back is delivered through onKeyPreIme because the view sees it before the input method
        // does. It also ends editing.
        activity.editText.onKeyPreIme(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertFalse(activity.UI_GetEditState());
    }

    @Test
    public void webPageLoadsTheAssetSendsWebLinksToTheBrowserAndCloses() {
        activity.UI_WebView("help/index.html", 0, 0, 100, 200);
        WebView webView = (WebView) activity.webViewWindow.getContentView();
        assertEquals("file:///android_asset/help/index.html", shadowOf(webView).getLastLoadedUrl());
        // The client returns true for an https link and opens it in a view activity. It returns
        // false for an asset page, which stays in the web view.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "https://example.com/a"));
        assertEquals(Uri.parse("https://example.com/a"), shadowOf(activity).getNextStartedActivity().getData());
        assertFalse(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "file:///android_asset/b.html"));

        // A null path closes the web view popup and clears webViewWindow.
        activity.UI_WebView(null, 0, 0, 0, 0);
        assertNull(activity.webViewWindow);
    }

    @Test
    public void browserViewsTheUrl() {
        activity.UI_OpenBrowser("https://example.com/");
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(Uri.parse("https://example.com/"), intent.getData());
    }

    @Test
    public void accountAndCloudSaveGoThroughL5iD() {
        activity.L5iD_Init("auth", "api", "save", "apkey", "2.1");
        assertEquals("2.1", activity.L5iD_GetRequestVersion());
        // The test checks each result right after the call returns, so in the test build every
        // request has finished by then, as L5iD_IsEndRequest confirms.
        assertTrue(activity.L5iD_Login());
        assertTrue(activity.L5iD_IsEndRequest());
        assertEquals(200, activity.L5iD_GetLastStatusCode());
        assertEquals(1, activity.L5iD_GetUdkeyCount());
        assertTrue(activity.L5iD_CreateGdkey(false));
        assertEquals(1, activity.L5iD_GetGdkeysCount(0));
        String gdkey = activity.L5iD_GetGdkey(0, 0);
        activity.L5iD_L5iDStatus(gdkey);
        assertEquals(200, activity.L5iD_GetL5iDStatusCode());

        activity.L5iD_UploadCloudSave(gdkey, "level 3");
        activity.L5iD_DownloadCloudSave(gdkey);
        assertEquals(200, activity.L5iD_GetLastStatusCode());
        assertEquals("level 3", activity.L5iD_GetCloudSaveData());
        // A key with no cloud save gives a 404 status.
        activity.L5iD_DownloadCloudSave("unknown");
        assertEquals(404, activity.L5iD_GetLastStatusCode());
    }

    @Test
    public void licenceCheckIsRefusedAndEnds() {
        // The state stays LVL_WAIT until the main looper runs, and then the refusal arrives as
        // LVL_ERROR. After LVL_End resets it to LVL_IDLE, a second start must go the same way
        // again.
        activity.LVL_Start("key", new byte[] {1, 2, 3});
        assertEquals(MainActivity.LVL_WAIT, activity.LVL_GetState());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(MainActivity.LVL_ERROR, activity.LVL_GetState());
        activity.LVL_End();
        assertEquals(MainActivity.LVL_IDLE, activity.LVL_GetState());
        activity.LVL_Start("key", new byte[] {1, 2, 3});
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(MainActivity.LVL_ERROR, activity.LVL_GetState());
    }

    @Test
    public void storagePermissionIsAskedAndAnswered() {
        // Robolectric grants no permission by default, and no rationale is due before any request
        // has been made.
        assertFalse(activity.PERMISSION_CheckGranted());
        assertFalse(activity.PERMISSION_ShouldShowRequestPermissionRationale());
        activity.PERMISSION_StartCheck();
        assertArrayEquals(new String[] {Manifest.permission.READ_EXTERNAL_STORAGE},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        assertEquals(MainActivity.PERMISSION_WAIT, activity.PERMISSION_GetState());
        // Answers the request as the system would, using the activity's request code. The second,
        // empty answer, as when the request is cancelled, must count as PERMISSION_ERROR.
        activity.onRequestPermissionsResult(activity.MY_PERMISSIONS_REQUEST,
                new String[] {Manifest.permission.READ_EXTERNAL_STORAGE}, new int[] {PackageManager.PERMISSION_GRANTED});
        assertEquals(MainActivity.PERMISSION_SUCCESS, activity.PERMISSION_GetState());
        activity.onRequestPermissionsResult(activity.MY_PERMISSIONS_REQUEST, new String[0], new int[0]);
        assertEquals(MainActivity.PERMISSION_ERROR, activity.PERMISSION_GetState());

        activity.PERMISSION_OpenAppSetting();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, intent.getAction());
        // The settings URI uses the application id, com.Cytatra.LT2REU, not the Java package of
        // these classes.
        assertEquals(Uri.parse("package:com.Cytatra.LT2REU"), intent.getData());
    }
}
