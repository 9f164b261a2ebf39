/*
 * Runs a native game engine from the jniproxy library inside an Android activity, which also
 * serves as its OpenGL ES 2 renderer and as a set of platform services. The render thread calls
 * the native render once per 60 Hz tick. Each call passes the elapsed ticks, a Back-key flag and
 * up to two touch points, which the UI-thread input handlers hand over under this activity's lock.
 * Method groups marked by prefix cover a text-input popup, asset web pages, video decoded into a
 * GL texture, HTTP file downloads, licence checks, storage permission and expansion-file
 * downloads. The long-running ones start work and record a state integer that callers poll through
 * a matching getter. Pausing suspends the native side and drops the video texture; resuming
 * finishes on the render thread once the device is unlocked.
 */
package com.Cytatra.LT2R;

import android.Manifest;
import android.app.Activity;
import android.app.KeyguardManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Environment;
import android.os.Messenger;
import android.os.StatFs;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatEditText;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.Cytatra.LT2REU.R;
import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.google.android.vending.expansion.downloader.IDownloaderService;
import com.google.android.vending.expansion.downloader.IStub;
import com.google.android.vending.licensing.AESObfuscator;
import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.LicenseCheckerCallback;
import com.google.android.vending.licensing.ServerManagedPolicy;
import com.level5.l5id.L5iD;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Acts as the GL renderer, the system-UI visibility listener and the expansion downloader client
 * itself, so all of those callbacks arrive on this one object.
 */
public class MainActivity extends AppCompatActivity implements GLSurfaceView.Renderer, View.OnSystemUiVisibilityChangeListener,IDownloaderClient {

    /**
     * Calls onDrawFrame on its own render thread, so everything inside onDrawFrame runs there and
     * not on the UI thread.
     */
    GLSurfaceView mGLSurfaceView;
    /**
     * Set under the lock by onPause right after the native suspend; onDrawFrame clears it and
     * calls the native resume once the keyguard is gone.
     */
    boolean suspend;
    /**
     * Positions of at most two pointers, slot 0 first; slots keep their old values when fewer
     * fingers are down.
     */
    float[] touchX = new float[2];
    float[] touchY = new float[2];
    /**
     * Highest touch count seen since the last rendered frame, and the count render receives, so a
     * tap that starts and ends between two frames still arrives as one touch.
     */
    int touchPeak;
    /**
     * Pointers down according to the last handled touch event, from 0 to 2.
     */
    int touchCount;
    /**
     * Back-key flag: onKeyDown sets it to 2, render gets it as its second argument, and it returns
     * to 0 after that frame.
     */
    int cont;
    /**
     * Time of the last drawn frame in ticks of 100/6 ms; 0 means no frame has been drawn yet.
     */
    long prevFrame;

    // EditText
    private class EditTextExt extends AppCompatEditText implements View.OnKeyListener, TextWatcher {
        /**
         * Registers itself as both key listener and text watcher, so Back or Enter ends editing
         * and every change is mirrored into editString.
         */
        public EditTextExt(Context context) {
            super(context);
            this.setOnKeyListener(this);
            this.addTextChangedListener(this);
        }

        /**
         * Back is seen here before the keyboard consumes it, so one press closes both the keyboard
         * and the popup; the method then returns false without calling the super method.
         */
        @Override
        public boolean onKeyPreIme(int keyCode, KeyEvent event) {
            boolean r = true;
            if ((event.getAction() == KeyEvent.ACTION_DOWN)) {
                switch (keyCode) {
                    case KeyEvent.KEYCODE_BACK:
                        UI_EndEditText();
                        r = false;
                        break;
                    default:
                        break;
                }
            }
            if (r) {
                r = super.onKeyPreIme(keyCode, event);
            }
            return r;
        }

        /**
         * Handles Enter or Back that reach the view itself; either one ends editing and consumes
         * the key, while other keys and key-up events return false.
         */
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            boolean r = false;
            if ((event.getAction() == KeyEvent.ACTION_DOWN)) {
                switch (keyCode) {
                    case KeyEvent.KEYCODE_ENTER:
                    case KeyEvent.KEYCODE_BACK:
                        r = true;
                        UI_EndEditText();
                        break;
                    default:
                        break;
                }
            }
            return r;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        /**
         * Runs on each edit, keeping editString equal to the field's text; UI_GetEditText returns
         * that string.
         */
        @Override
        public void afterTextChanged(Editable s) {
            editString = s.toString();
        }
    }
    /**
     * Created on the first UI_StartEditText and reused afterwards; it is null before that, which
     * is why UI_EndEditText tests editState before touching it.
     */
    EditText editText;
    /**
     * Popup holding editText; UI_StartEditText shows it and UI_EndEditText dismisses it.
     */
    PopupWindow editWindow;
    /**
     * Holds the latest text, including after editing ends, until the next UI_StartEditText
     * replaces it.
     */
    String editString = "";
    /**
     * Set true at once on the calling thread by UI_StartEditText, before the popup exists, and set
     * false only by UI_EndEditText.
     */
    boolean editState = false;

    // WebView
    PopupWindow webViewWindow;

    // CONNECT
    static final int CONNECT_SUCCESS = 0;
    /**
     * Values of connectStatus: SAVEERROR marks a failed file write, ERROR any other failure, and
     * WAIT a transfer still running.
     */
    static final int CONNECT_ERROR = 1;
    static final int CONNECT_WAIT = 2;
    static final int CONNECT_SAVEERROR = 3;
    int connectStatus;
    /**
     * Content-Length of the first response, or -1 when the server sends none; resumed requests
     * keep it.
     */
    int connectTotalSize;
    /**
     * Bytes written to the target file so far; on resume it is also the start offset of the Range
     * header.
     */
    int connectDownloadSize;

    // LVL
    static final int LVL_IDLE = 0;
    /**
     * Values of lvlState; RETRY means the licence server asked to try again, as opposed to a
     * definite refusal.
     */
    static final int LVL_WAIT = 1;
    static final int LVL_SUCCESS = 2;
    static final int LVL_ERROR = 3;
    static final int LVL_RETRY = 4;
    /**
     * Volatile because the licence callbacks may write it on a different thread from the one that
     * polls LVL_GetState.
     */
    volatile int lvlState;
    /**
     * Maps the licence callback outcomes onto lvlState: allow gives SUCCESS, a RETRY reason gives
     * RETRY, and every other refusal or application error gives ERROR.
     */
    private class MyLicenseCheck implements LicenseCheckerCallback {
        public void allow(int policyReason) {
            lvlState = LVL_SUCCESS;
        }

        public void dontAllow(int policyReason) {
            switch (policyReason) {
                case com.google.android.vending.licensing.Policy.RETRY:
                    lvlState = LVL_RETRY;
                    break;
                case com.google.android.vending.licensing.Policy.NOT_LICENSED:
                    lvlState = LVL_ERROR;
                    break;
                default:
                    lvlState = LVL_ERROR;
                    break;
            }
        }

        public void applicationError(int errorCode) {
            lvlState = LVL_ERROR;
        }
    }
    LicenseChecker licenseChecker;

    // PERMISSION
    int permissionState;
    /**
     * Request code that onRequestPermissionsResult matches to recognise the storage request made
     * here.
     */
    final int MY_PERMISSIONS_REQUEST = 1;

    // DLC
    static final int DL_SUCCESS = 0;
    static final int DL_ERROR = 1;
    static final int DL_WAIT = 2;
    static final int DL_SAVEERROR = 3;
    /**
     * Proxy to the downloader service, set in onServiceConnected; onDownloadStateChanged uses it
     * to continue paused downloads.
     */
    private IDownloaderService mRemoteService;
    /**
     * Client stub made in DL_Start that receives the service's callbacks; DL_End disconnects and
     * clears it.
     */
    private IStub mDownloaderClientStub;
    int dlState;
    int dlTotalSize;
    int dlDownloadSize;
    /**
     * Static so getSALT and getPublicKey can return the values without an instance of this
     * activity; DL_Start sets both.
     */
    static byte[] dlSalt;
    static String dlPublicKey;

    // MO
    MediaPlayer moviePlayer;
    /**
     * Only one of movieFile and movieFileIS is open at a time, depending on which MO_PlayMovie
     * overload opened the movie; moviePlayer likewise holds at most one player.
     */
    AssetFileDescriptor movieFile;
    FileInputStream movieFileIS;
    /**
     * Pause requested by the game; MO_Resume leaves the player paused while it is set.
     */
    boolean moviePause;
    /**
     * Applied only when a movie starts, so changing it does not affect a movie already playing.
     */
    float movieVolume = 1.0f;
    /**
     * Created lazily on the render thread by MO_UpdateTexture; suspend and release clear it.
     */
    SurfaceTexture movieTexture;
    /**
     * 4x4 texture transform that every MO_UpdateTexture call fills and returns as the same array.
     */
    float[] movieMatrix = new float[16];

    /**
     * Native entry points come from the jniproxy library loaded in the static block below.
     */
    public native int init();

    public native void suspend();

    public native void resume();

    /**
     * Elapsed time arrives in ticks of 100/6 ms, and the touch count is the peak since the
     * previous frame, not the count at this moment.
     */
    public native void render(int _elapsed, int _pause, int _touchCount,
                              float _touchX0, float _touchY0, float _touchX1, float _touchY1);

    public native void setViewSize(int _view_w, int _view_h);

    /**
     * Returns a GL texture name for a video of the given size, which MO_UpdateTexture wraps in a
     * SurfaceTexture.
     */
    public native int MO_CreateTexture(int _w,int _h);

    /**
     * Loads the native library when the class loads, before any native method can be called.
     */
    static
    {
        System.loadLibrary("jniproxy");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        // Makes sure the internal files directory exists; mkdirs is skipped when it already does.
        File folder = new File(getFilesDir().toString());
        if (!folder.exists()) {
            folder.mkdirs();
        }

        setContentView(R.layout.main);

        mGLSurfaceView = findViewById(R.id.glView);
        // Requests an OpenGL ES 2 context, which must be set before setRenderer.
        mGLSurfaceView.setEGLContextClientVersion(2);
        // From here on the render thread calls onSurfaceChanged and onDrawFrame on this activity.
        mGLSurfaceView.setRenderer(this);

        // Re-hides the system bars each time they become visible again.
        mGLSurfaceView.setOnSystemUiVisibilityChangeListener(this);
        setSystemUiVisibility();

        if(init() != 0){
        }
    }

    public void onDestroy() {
        super.onDestroy();
    }

    // Activity
    protected void onPause()
    {
        // Pauses the GL view first, then pauses the movie and drops its texture, then suspends the
        // native side under the lock.
        mGLSurfaceView.onPause();
        super.onPause();

        MO_Suspend();

        // Uses the same lock as onDrawFrame, so no frame can run between the native suspend and
        // setting the flag.
        synchronized(this) {
            suspend();
            this.suspend = true;
        }
    }

    protected void onResume()
    {
        super.onResume();
        // The native resume is not called here; onDrawFrame calls it on the render thread once it
        // sees the suspend flag.
        mGLSurfaceView.onResume();

        MO_Resume();

        // Closes any open text popup; nothing happens when editing was not active.
        UI_EndEditText();

        setSystemUiVisibility();
    }

    public void onWindowFocusChanged(boolean _has_focus)
    {
        if(_has_focus) {
            setSystemUiVisibility();
        }

        super.onWindowFocusChanged(_has_focus);
    }

    void setSystemUiVisibility()
    {
        // Sticky immersive full screen: the bars stay hidden, a swipe shows them only briefly, and
        // the layout extends under them.
        getWindow().getDecorView().setSystemUiVisibility(0
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    /**
     * Puts the flags back whenever visibility changes, keeping the game full screen.
     */
    public void onSystemUiVisibilityChange(int visibility) {
        setSystemUiVisibility();
    }

    // GLSurfaceView.Renderer
    public void onSurfaceCreated(GL10 gl, EGLConfig config)
    {
    }

    public void onSurfaceChanged(GL10 gl, int width, int height)
    {
        // Reports the surface size in pixels to the native side on the render thread, once on
        // creation and again after each size change.
        setViewSize(width, height);
    }

    public void onDrawFrame(GL10 gl)
    {
        // The lock is shared with onPause, onTouchEvent and onKeyDown, so the input handed over by
        // them is read as one consistent set.
        synchronized (this) {
            if (suspend) {
                try {
                    // While suspended, each frame waits 50 ms and returns as long as the keyguard
                    // blocks input, so the game resumes only after the device is unlocked.
                    Thread.sleep(50);
                } catch (Exception e) {
                }
                KeyguardManager keyguardManager = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
                if (keyguardManager.inKeyguardRestrictedInputMode()) {
                    return;
                }

                // Touches from before the pause are dropped, so the first resumed frame reports
                // none.
                touchPeak = 0;
                touchCount = 0;
                suspend = false;

                resume();
            }

            // One tick is 100/6 ms, about 16.7 ms: 1000 ms gives 60, 1016 ms still gives 60, and
            // 1017 ms gives 61.
            long currentFrame = (System.currentTimeMillis() * 6) / 100; // 60 fps
            // Yields until the tick changes, which caps drawing at one frame per tick, 60 per
            // second.
            while (currentFrame == prevFrame) {
                try {
                    Thread.yield();
                } catch (Exception e) {
                }

                currentFrame = (System.currentTimeMillis() * 6) / 100; // 60 fps
            }

            // Number of whole ticks since the previous frame, always at least 1; the first frame
            // counts as one tick. The native side receives elapsed time in ticks, not milliseconds.
            if (prevFrame == 0) {
                prevFrame = currentFrame - 1;
            }
            // For example, prevFrame 60 and currentFrame 62 give frame 2, so the native side
            // advances two ticks after a slow frame.
            int frame = (int) (currentFrame - prevFrame);
            prevFrame = currentFrame;

            render(frame, cont, touchPeak, touchX[0], touchY[0], touchX[1], touchY[1]);

            // Both values are handed over only once: cont clears, and touchPeak drops back to the
            // fingers still down, so a tap that ended before this frame gives 1 here and 0 on the
            // next frame.
            cont = 0;
            touchPeak = touchCount;
        }
    }

    // MotionEvent

    public boolean onTouchEvent(MotionEvent e)
    {
        // getAction is not masked, so only the second pointer's down and up match their own
        // constants; actions of later pointers fall through to default.
        switch(e.getAction()) {
            case MotionEvent.ACTION_DOWN:
                touchCount = 0;
                // Records at most two pointers in index order; a third finger is ignored.
                for(int i=0;i<e.getPointerCount();++i) {
                    if(touchCount<2) {
                        touchX[touchCount] = e.getX(i);
                        touchY[touchCount] = e.getY(i);
                        ++touchCount;
                    }
                }
                break;

            // The second finger was lifted; e.getX() reads pointer index 0, the finger still down,
            // which becomes the only touch.
            case MotionEvent.ACTION_POINTER_2_UP:
                touchCount = 0;
                touchX[touchCount] = e.getX();
                touchY[touchCount] = e.getY();
                ++touchCount;
                break;

            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_POINTER_2_DOWN:
                touchCount = 0;
                for(int i=0;i<e.getPointerCount();++i) {
                    if(touchCount<2) {
                        touchX[touchCount] = e.getX(i);
                        touchY[touchCount] = e.getY(i);
                        ++touchCount;
                    }
                }
                break;

            case MotionEvent.ACTION_UP:
                // Last finger up: no touches remain, though touchPeak keeps the earlier count
                // until the next frame.
                touchCount = 0;
                break;

            default:
                break;
        }

        synchronized (this) {
            // Raises the peak under the lock; onDrawFrame lowers it after rendering.
            touchPeak = Math.max(touchPeak, touchCount);
        }

        return  true;
    }

    /**
     * Back is consumed and stored as cont = 2 for the next frame instead of closing the activity;
     * other keys return false.
     */
    public boolean onKeyDown(int keyCode, KeyEvent ev) {
        boolean r = false;

        switch(keyCode) {
            case KeyEvent.KEYCODE_BACK:
                synchronized (this) {
                    cont =2;
                }
                r = true;
                break;
            default:
                break;
        }

        return r;
    }

    // Static Methods
    public static int[] GL_LoadPNG(byte[] _bytes)
    {
        // Decodes image bytes into an int array with the width at 0, the height at 1 and then the
        // ARGB pixels row by row from index 2, so a 4x2 image gives 10 ints; returns null when the
        // bytes cannot be decoded.
        BitmapFactory.Options option = new BitmapFactory.Options();
        // No density scaling, so the width and height match the encoded image.
        option.inScaled = false;

        Bitmap b = BitmapFactory.decodeByteArray(_bytes, 0, _bytes.length, option);
        if (b == null) {
            return null;
        }

        int w = b.getWidth();
        int h = b.getHeight();

        int[] r = new int[w*h + 2];

        r[0] = w;
        r[1] = h;

        // Offset 2 skips the header, and stride w packs the rows with no gaps.
        b.getPixels(r, 2, w, 0, 0, w, h);
        // Frees the bitmap once its pixels are copied into r.
        b.recycle();

        return r;
    }

    // Methods
    public String OS_GetAppVersion()
    {
        // Returns versionName of this package, or an empty string if the lookup throws.
        PackageManager packageManager = this.getPackageManager();
        String version = "";

        try {
            PackageInfo packageInfo = packageManager.getPackageInfo(this.getPackageName(), 0);
            version = packageInfo.versionName;
        } catch(Exception e) {
        }

        return version;
    }

    /**
     * Returns the first byte of the raw resource language as a signed value, so bytes above 127
     * come back negative; the result is 0 when the resource cannot be read.
     */
    public int OS_GetDeviceLanguage()
    {
        byte[] bytes = new byte[1];
        InputStream stream = null;

        try {
            stream = this.getResources().openRawResource(R.raw.language);
            stream.read(bytes);
        } catch (Exception e) {
        }

        // Closing has its own try, so a null stream after a failed open is caught as well.
        try {
            stream.close();
        } catch (Exception e) {
        }

        return bytes[0];
    }

    public String CARD_GetFilesDirName()
    {
        return this.getFilesDir().toString();
    }

    public String CARD_GetExternalFilesDirName()
    {
        // First entry of the external files directories, which is the primary external storage.
        return this.getExternalFilesDirs(null)[0].toString();
    }

    public long CARD_GetAvailableBytes()
    {
        // Free bytes available to this app on the internal data partition.
        File filePath = Environment.getDataDirectory();
        StatFs stat = new StatFs(filePath.getPath());
        return stat.getAvailableBytes();
    }

    public void CARD_CreateDirectory(String _path)
    {
        File file = new File(_path);
        if (!file.exists()) {
            file.mkdirs();
        }
    }

    /**
     * Ends the whole process at once, skipping the normal activity shutdown.
     */
    public void UI_ExitApp()
    {
        System.exit(0);
    }

    public void UI_SetIdleTimerDisabled(final boolean b)
    {
        // Window flags may only change on the UI thread, hence runOnUiThread; true keeps the
        // screen on, false lets it sleep again.
        this.runOnUiThread(new Runnable() {
            public void run() {
                if (b) {
                    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                } else {
                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                }
            }
        });
    }

    public void UI_ShowToast(final String text)
    {
        final Activity activity = this;

        this.runOnUiThread(new Runnable() {
            public void run() {
                // Shows a long toast on the UI thread.
                Toast.makeText(activity, text, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Opens a full-width, single-line text popup at the top of the window, filled with text; a
     * nonzero type gives a number keyboard and zero gives plain text. The state fields change at
     * once, but the views change only when the UI thread runs the task.
     */
    public void UI_StartEditText(final String text,final int type)
    {
        editString = text;
        editState = true;

        final Activity activity = this;

        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Built once and kept, so later calls reuse the same field and popup.
                if(editText==null) {
                    editText = new EditTextExt(activity);
                    editText.setSingleLine(true);
                    editText.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    editText.setBackgroundColor(Color.WHITE);
                    editText.setTop(getWindow().getDecorView().getHeight());
                    editText.setVisibility(View.VISIBLE);
                    editText.setSelected(true);

                    RelativeLayout wrapper = new RelativeLayout(activity);
                    wrapper.addView(editText);

                    editWindow = new PopupWindow();
                    editWindow.setContentView(wrapper);
                    // Focusable so the field inside the popup can receive keyboard input.
                    editWindow.setFocusable(true);
                    editWindow.setTouchable(true);
                    editWindow.setWindowLayoutMode(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
                }

                // Shown on each call because UI_EndEditText dismisses it.
                editWindow.showAtLocation(getWindow().getDecorView(), Gravity.TOP, 0, 0);
                editText.setText(text, TextView.BufferType.NORMAL);
                editText.setInputType(type != 0 ? InputType.TYPE_CLASS_NUMBER : InputType.TYPE_CLASS_TEXT);
                // Puts the cursor after the last character.
                editText.setSelection(editText.getText().toString().length());
                editText.requestFocus();

                // Posted so the keyboard is requested after the popup is attached and the field
                // has focus.
                editText.post(new Runnable() {
                    public void run() {
                        InputMethodManager inputMethodManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                        inputMethodManager.showSoftInput(editText, 0);
                    }
                });
            }
        });
    }

    public void UI_EndEditText()
    {
        // Does nothing unless editing is active, which also keeps it from touching editText and
        // editWindow while they are still null.
        if(editState) {
            InputMethodManager inputMethodManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(editText.getWindowToken(), 0);
            editWindow.dismiss();
            editState = false;

            // Re-applies full screen 100 ms later, after the keyboard and popup have gone.
            editText.postDelayed(new Runnable() {
                @Override
                public void run() {
                    setSystemUiVisibility();
                }
            },100);
        }
    }

    public boolean UI_GetEditState()
    {
        return editState;
    }

    /**
     * Latest text, updated on each edit and kept after editing ends.
     */
    public String UI_GetEditText()
    {
        return editString;
    }

    /**
     * Shows an asset HTML page in a popup of w by h pixels at x, y relative to the content view; a
     * null path only closes the current popup.
     */
    public void UI_WebView(final String _path, final int _x, final int _y, final int _w, final int _h)
    {
        final Activity activity = this;

        this.runOnUiThread(new Runnable() {
            public void run() {
                if (webViewWindow != null) {
                    webViewWindow.dismiss();
                    webViewWindow = null;
                }

                if(_path == null) {
                    return;
                }

                WebView webView = new WebView(activity);
                webView.setFocusable(true);
                webView.setFocusableInTouchMode(true);
                webView.requestFocus();
                webView.setInitialScale(1);
                // http and https links open in an external app; other schemes, and any URL that
                // makes parsing throw, load inside the popup.
                webView.setWebViewClient(new WebViewClient() {
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        try {
                            Uri uri = Uri.parse(url);
                            String scheme = uri.getScheme();

                            if (scheme.equals("http") || scheme.equals("https")) {
                                startActivity(new Intent(Intent.ACTION_VIEW, uri));
                                return true;
                            }
                        } catch(Exception e) {
                        }

                        return false;
                    }
                });
                WebSettings webSettings = webView.getSettings();
                // Pages run JavaScript and may open windows, and zoom works by gestures with the
                // on-screen buttons hidden.
                webSettings.setJavaScriptEnabled(true);
                webSettings.setBuiltInZoomControls(true);
                webSettings.setDisplayZoomControls(false);
                webSettings.setSupportZoom(true);
                webSettings.setLoadWithOverviewMode(true);
                webSettings.setUseWideViewPort(true);
                webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
                webSettings.setSaveFormData(false);

                webViewWindow = new PopupWindow(activity);
                webViewWindow.setContentView(webView);
                webViewWindow.setWidth(_w);
                webViewWindow.setHeight(_h);
                // With clipping off, the popup may extend past the screen edges.
                webViewWindow.setClippingEnabled(false);
                webViewWindow.setOutsideTouchable(false);
                webViewWindow.setTouchable(true);
                // Not focusable, so key events such as Back keep reaching the activity while the
                // page is shown.
                webViewWindow.setFocusable(false);

                // The path is relative to the app's assets folder.
                webView.loadUrl("file:///android_asset/" + _path);

                webViewWindow.showAtLocation(activity.findViewById(android.R.id.content), Gravity.NO_GRAVITY, _x, _y);
           }
        });
    }

    public void UI_OpenBrowser(final String url)
    {
        this.runOnUiThread(new Runnable() {
            public void run() {
                // Opens the URL in whichever app handles a VIEW intent for it.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            }
        });
    }

    /**
     * Detaches the player from the surface before releasing the texture behind it.
     */
    void MO_ReleaseTexture()
    {
        if(moviePlayer!=null){
            moviePlayer.setSurface(null);
        }

        if(movieTexture!=null){
            movieTexture.release();
        }

        movieTexture = null;
    }

    /**
     * Frees the player, the file handle and the texture; it can be called when nothing is playing,
     * because each step checks for null or ignores the error.
     */
    public void MO_ReleaseMovie()
    {
        if(moviePlayer!=null){
            moviePlayer.stop();
            moviePlayer.release();
        }
        moviePlayer = null;

        // Only one of movieFile and movieFileIS is open; closing the null one throws and the error
        // is ignored.
        try {
            movieFile.close();
        } catch (Exception e) {
        }
        movieFile = null;

        try {
            movieFileIS.close();
        } catch (Exception e) {
        }
        movieFileIS = null;

        moviePause = false;

        MO_ReleaseTexture();
    }

    /**
     * Plays a movie from the assets; openFd needs the asset stored uncompressed, and otherwise it
     * throws and false is returned.
     */
    public boolean MO_PlayMovie(String _path)
    {
        // Stops any earlier movie first, so only one player ever exists.
        MO_ReleaseMovie();

        // MediaPlayer
        try {
            moviePlayer = new MediaPlayer();

            movieFile = getAssets().openFd(_path);
            moviePlayer.setDataSource(movieFile.getFileDescriptor(), movieFile.getStartOffset(), movieFile.getLength());

            // prepare is synchronous, so this call blocks until the player is ready.
            moviePlayer.prepare();
        } catch(Exception e) {
            MO_ReleaseMovie();
            return false;
        }

        moviePlayer.setVolume(movieVolume, movieVolume);

        moviePlayer.start();

        return true;
    }

    /**
     * Plays size bytes starting at offset ofs inside a file, for example a movie stored within a
     * larger file.
     */
    public boolean MO_PlayMovie(String _fname,int _ofs,int _size)
    {
        MO_ReleaseMovie();

        // MediaPlayer
        try {
            moviePlayer = new MediaPlayer();

            movieFileIS = new FileInputStream(_fname);
            moviePlayer.setDataSource(movieFileIS.getFD(), _ofs, _size);

            moviePlayer.prepare();
        } catch(Exception e) {
            MO_ReleaseMovie();
            return false;
        }

        moviePlayer.setVolume(movieVolume, movieVolume);

        moviePlayer.start();

        return true;
    }

    /**
     * Remembers the request so that MO_Resume does not restart a movie the game paused.
     */
    public void MO_PauseMovie(boolean _pause)
    {
        moviePause = _pause;

        if(_pause){
            moviePlayer.pause();
        }else{
            moviePlayer.start();
        }
    }

    public boolean MO_GetState()
    {
        // Returns false when there is no player, when playback is paused, and when it has ended.
        if(moviePlayer==null || !moviePlayer.isPlaying()) {
            return false;
        }

        return true;
    }

    public int MO_GetPosition()
    {
        // Position in milliseconds, or 0 when there is no player.
        return (moviePlayer==null ? 0: moviePlayer.getCurrentPosition());
    }

    /**
     * Only stores the value; the next MO_PlayMovie applies it.
     */
    void MO_SetVolume(float _volume)
    {
        movieVolume = _volume;
    }

    /**
     * Must run on the render thread. The first call creates a GL texture sized to the video and
     * routes the player's output into it, and each call latches the newest frame and returns its
     * transform.
     */
    public float[] MO_UpdateTexture()
    {
        if(movieTexture==null){
            int w = moviePlayer.getVideoWidth();
            int h = moviePlayer.getVideoHeight();
            int t = MO_CreateTexture(w,h);

            movieTexture = new SurfaceTexture(t);
            Surface movieSurface = new Surface(movieTexture);
            moviePlayer.setSurface(movieSurface);
            movieSurface.release();
        }

        try {
            // updateTexImage needs the GL context that owns the texture; errors are ignored and
            // the previous matrix is returned.
            movieTexture.updateTexImage();
            movieTexture.getTransformMatrix(movieMatrix);
        } catch(Exception e){
        }

        return movieMatrix;
    }

    /**
     * Dropping the texture here makes the next MO_UpdateTexture build a new one after resume.
     */
    void MO_Suspend()
    {
        if(moviePlayer!=null) {
            moviePlayer.pause();
        }

        MO_ReleaseTexture();
    }

    void MO_Resume()
    {
        if(moviePlayer!=null) {
            // A movie the game paused stays paused.
            if(!moviePause) {
                moviePlayer.start();
            }
        }
    }

    /**
     * Passes this activity and the arguments to L5iD.Init; the methods below forward one to one to
     * the L5iD static methods of the same names.
     */
    public void L5iD_Init(final String _auth_url, final String _api_url, final String _save_url, final String _apkey, final String _version){
        L5iD.Init(this, _auth_url, _api_url, _save_url, _apkey, _version);
    }

    public void L5iD_SetUdkey(final String _udkey){
        L5iD.SetUdkey(_udkey);
    }

    public void L5iD_NeedSignature(final boolean _need){
        L5iD.NeedSignature(_need);
    }

    public boolean L5iD_Login(){
        return L5iD.Login();
    }

    public boolean L5iD_IsEndRequest(){
        return L5iD.IsEndRequest();
    }

    public int L5iD_GetLastStatusCode(){
        return L5iD.GetLastStatusCode();
    }

    public String L5iD_GetUdkey(){
        return L5iD.GetUdkey();
    }

    public boolean L5iD_StartAutoLinkDevice(){
        return L5iD.StartAutoLinkDevice();
    }

    public void L5iD_SetWebViewCloseButtonText(String _text){
        L5iD.SetWebViewCloseButtonText(_text);
    }

    public boolean L5iD_CreateGdkey(boolean _create_on_exist_gdkey){
        return L5iD.CreateGdkey(_create_on_exist_gdkey);
    }

    public int L5iD_GetUdkeyCount(){
        return L5iD.GetUdkeyCount();
    }

    public int L5iD_GetGdkeysCount(int _udkeyIndex){
        return L5iD.GetGdkeysCount(_udkeyIndex);
    }

    public String L5iD_GetGdkey(int _udkeyIndex, int _gdkeyIndex){
        return L5iD.GetGdkey(_udkeyIndex, _gdkeyIndex);
    }

    public boolean L5iD_IsLinkedAccount(){
        return L5iD.IsLinkedAccount();
    }

    public boolean L5iD_L5iDStatus(String _gdkey){
        return L5iD.L5iDStatus(_gdkey);
    }

    public int L5iD_GetL5iDStatusCode(){
        return L5iD.GetL5iDStatusCode();
    }

    public boolean L5iD_UploadCloudSave(String _gdkey, String _data){
        return L5iD.UploadCloudSave(_gdkey, _data);
    }

    public boolean L5iD_DownloadCloudSave(String _gdkey){
        return L5iD.DownloadCloudSave(_gdkey);
    }

    public String L5iD_GetCloudSaveData(){
        return L5iD.GetCloudSaveData();
    }

    /**
     * Forwards to GetAndroidRequestVersion, whose name differs from this wrapper's.
     */
    public String L5iD_GetRequestVersion(){
        return L5iD.GetAndroidRequestVersion();
    }

    public int CONNECT_GetState(){
        return connectStatus;
    }

    public int CONNECT_GetTotalSize(){
        return connectTotalSize;
    }

    public int CONNECT_GetDownloadSize(){
        return connectDownloadSize;
    }

    /**
     * Downloads a URL to a file on a new thread using GET with 60 s timeouts. The status is WAIT
     * from this call until the thread ends with SUCCESS, ERROR or SAVEERROR, and the counters grow
     * as bytes are written.
     */
    public void CONNECT_Start(final String _url,final String _path,final boolean resume)
    {
        connectStatus = CONNECT_WAIT;

        // A fresh download clears both counters, while a resume keeps them so the Range offset
        // equals the bytes already saved.
        if(!resume){
            connectTotalSize = 0;
            connectDownloadSize = 0;
        }

        new Thread(new Runnable() {
            public void run() {
                InputStream in = null;
                FileOutputStream out = null;
                HttpURLConnection hc = null;

                try {
                    URL url = new URL(_url);
                    hc = (HttpURLConnection) url.openConnection();
                    hc.setConnectTimeout(60000);
                    hc.setReadTimeout(60000);
                    hc.setRequestMethod("GET");

                    if(resume) {
                        // On resume, the request asks for bytes from the count already saved, and
                        // a 206 reply is appended to the file. Both counters are kept.
                        hc.setRequestProperty("Range", "bytes=" + connectDownloadSize + "-");
                    }

                    hc.connect();
                    // Only the first response sets the total, because on resume a 206 reply's
                    // length covers just the remaining bytes.
                    if(connectTotalSize==0){
                        connectTotalSize = hc.getContentLength();
                    }

                    in = hc.getInputStream();
                    // A server that ignores the range replies 200 with the whole body: start over.
                    boolean append = resume && hc.getResponseCode() == HttpURLConnection.HTTP_PARTIAL;
                    if(!append){
                        connectDownloadSize = 0;
                    }
                    out = new FileOutputStream(_path, append);
                    byte[] writeBuff = new byte[1024];
                    while (true) {
                        int size = in.read(writeBuff);
                        // read returns -1 at end of stream, and that ends the loop as a success.
                        if (size <= 0) {
                            connectStatus = CONNECT_SUCCESS;
                            break;
                        }

                        try {
                            out.write(writeBuff, 0, size);
                            connectDownloadSize += size;
                        } catch (Exception e){
                            // Marked before the rethrow so the outer catch keeps SAVEERROR instead
                            // of replacing it with ERROR.
                            connectStatus = CONNECT_SAVEERROR;
                            throw e;
                        }
                    }
                } catch(Exception e) {
                    if(connectStatus!=CONNECT_SAVEERROR) {
                        connectStatus = CONNECT_ERROR;
                    }
                } finally {
                    // Closes the streams and the connection on every path, including errors.
                    try {
                        if(out!=null) {
                            out.close();
                        }
                        if(in!=null) {
                            in.close();
                        }
                        if(hc!=null) {
                            hc.disconnect();
                        }
                    } catch(Exception e){
                    }
                }
            }
        }).start();
    }

    // LVL

    void LVL_Start(String _publicKey, byte[] _salt)
    {
        // Starts an asynchronous licence check. The checker and its policy are built only once, so
        // the key and salt passed to later calls are ignored until LVL_End.
        if(licenseChecker==null){
            String deviceId = Settings.Secure.getString(getContentResolver(),Settings.Secure.ANDROID_ID);

            ServerManagedPolicy policy = new ServerManagedPolicy(this,new AESObfuscator(_salt, getPackageName(), deviceId));

            // Construct the LicenseChecker with the Policy.
            licenseChecker = new LicenseChecker(this, policy, _publicKey);
        }

        // Set before checkAccess, so a callback that arrives quickly is not overwritten by WAIT.
        lvlState = LVL_WAIT;
        licenseChecker.checkAccess(new MyLicenseCheck());
    }

    /**
     * Frees the checker and returns the state to IDLE; the next LVL_Start builds a new one.
     */
    void LVL_End()
    {
        if(licenseChecker!=null){
            licenseChecker.onDestroy();
            licenseChecker = null;
        }

        lvlState = LVL_IDLE;
    }

    int LVL_GetState()
    {
        return lvlState;
    }

    // PERMISSION

    boolean PERMISSION_CheckGranted()
    {
        // True when READ_EXTERNAL_STORAGE is already granted.
        return ContextCompat.checkSelfPermission(this,Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * True when the system advises explaining the request before asking again.
     */
    boolean PERMISSION_ShouldShowRequestPermissionRationale()
    {
        return ActivityCompat.shouldShowRequestPermissionRationale(this,Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    /**
     * Opens this app's page in system settings, where the user can grant the permission by hand.
     */
    void PERMISSION_OpenAppSetting()
    {
        Intent i = new Intent();
        i.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);

        Uri uri = Uri.fromParts("package", getPackageName(), null);
        i.setData(uri);

        startActivity(i);
    }

    /**
     * Asks for read storage access; the answer arrives in onRequestPermissionsResult, and until
     * then the state is WAIT.
     */
    void PERMISSION_StartCheck()
    {
        permissionState = PERMISSION_WAIT;
        ActivityCompat.requestPermissions(this,new String[]{ Manifest.permission.READ_EXTERNAL_STORAGE }, MY_PERMISSIONS_REQUEST);
    }

    int PERMISSION_GetState()
    {
        return permissionState;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
        case MY_PERMISSIONS_REQUEST: {
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // permission was granted
                permissionState = PERMISSION_SUCCESS;
            } else {
                // permission denied
                permissionState = PERMISSION_ERROR;
            }
            return;
            }
        }
    }

    /**
     * Values of permissionState, polled through PERMISSION_GetState.
     */
    static final int PERMISSION_SUCCESS = 0;
    static final int PERMISSION_ERROR = 1;
    static final int PERMISSION_WAIT = 2;

    // DLC

    void DL_Start(String _publicKey, byte[] _salt)
    {
        // Starts the expansion-file download. It stores the key and salt, sets WAIT, and then on
        // the UI thread deletes the old file, creates the client stub, starts the service if
        // needed and connects.
        final MainActivity activity = this;

        dlPublicKey = _publicKey;
        dlSalt = _salt;
        dlState = DL_WAIT;

        this.runOnUiThread(new Runnable() {
            public void run() {
                // Deletes the main expansion file for the current version code before the service
                // checks for it.
                new File(DL_GetFileName()).delete();

                mDownloaderClientStub = DownloaderClientMarshaller.CreateStub(activity, CustomDownloaderService.class);
                try {
                    // Launch the downloader service
                    Intent intent = activity.getIntent();
                    // Relaunch intent for the download notification; it copies this activity's
                    // action and categories, and CLEAR_TOP brings back the running instance.
                    Intent launchIntent = new Intent(activity, activity.getClass());
                    launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    launchIntent.setAction(intent.getAction());
                    if (intent.getCategories() != null) {
                        for (String category : intent.getCategories()) {
                            launchIntent.addCategory(category);
                        }
                    }

                    PendingIntent pendingIntent = PendingIntent.getActivity(activity, 0,launchIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                    int startResult = DownloaderClientMarshaller.startDownloadServiceIfRequired(activity, pendingIntent, CustomDownloaderService.class);
                    // When no download is needed the state becomes SUCCESS at once; otherwise
                    // onDownloadStateChanged sets it.
                    if (startResult == DownloaderClientMarshaller.NO_DOWNLOAD_REQUIRED) {
                        dlState = DL_SUCCESS;
                    }
                }
                catch (Exception e) {
                    e.printStackTrace();
                }

                // The stub is connected even when starting the service threw.
                if(mDownloaderClientStub!=null) {
                    mDownloaderClientStub.connect(activity);
                }
            }
        });
    }

    /**
     * Disconnects from the service and drops both references, so callbacks stop until the next
     * DL_Start.
     */
    void DL_End()
    {
        if(mDownloaderClientStub!=null) {
            mDownloaderClientStub.disconnect(this);
        }

        mDownloaderClientStub = null;
        mRemoteService = null;
    }

    int DL_GetState()
    {
        return dlState;
    }

    int DL_GetTotalSize()
    {
        return dlTotalSize;
    }

    int DL_GetDownloadSize()
    {
        return dlDownloadSize;
    }

    /**
     * Builds the main expansion file path from the obb folder as main.<versionCode>.<package>.obb,
     * so version code 12 gives main.12.<package>.obb; version code 1 is used if the lookup fails.
     */
    String DL_GetFileName()
    {
        int versionCode = 1;

        try {
            PackageManager mgr = getPackageManager();
            PackageInfo info = mgr.getPackageInfo(getPackageName(), PackageManager.GET_META_DATA);
            versionCode = info.versionCode;
        } catch (Exception e) {
        }

        return getObbDir() + "/main." + versionCode + "." + getPackageName() + ".obb";
    }

    /**
     * Returns the key stored by DL_Start, or null before any call.
     */
    static String getPublicKey()
    {
        return dlPublicKey;
    }

    static byte[] getSALT()
    {
        return dlSalt;
    }

    @Override
    public void onServiceConnected(Messenger m) {
        // Tells the service where to send state and progress updates; this needs
        // mDownloaderClientStub, which DL_Start sets.
        mRemoteService = DownloaderServiceMarshaller.CreateProxy(m);
        mRemoteService.onClientUpdated(mDownloaderClientStub.getMessenger());
    }

    /**
     * Sent when the download state changes.
     *
     * From com.google.android.vending.expansion.downloader.IDownloaderClient
     * 
     * @see com.google.android.vending.expansion.downloader.IDownloaderClient#onDownloadStateChanged(int)
     */
    @Override
    public void onDownloadStateChanged(int newState) {
        // Every state change first resets to waiting. Idle up to downloading keeps waiting, a pause
        // by request continues, a pause for cellular permission enables cellular and continues,
        // and an unavailable SD card is a save error. Any other state is an error.
        dlState = DL_WAIT;

        switch (newState) {
        case STATE_IDLE:
        case STATE_FETCHING_URL:
        case STATE_CONNECTING:
        case STATE_DOWNLOADING:
            break;
        // Within this callback, only completion reports success.
        case STATE_COMPLETED:
            dlState = DL_SUCCESS;
            break;
        case STATE_PAUSED_BY_REQUEST:
            mRemoteService.requestContinueDownload();
            break;
        case STATE_PAUSED_WIFI_DISABLED_NEED_CELLULAR_PERMISSION:
        case STATE_PAUSED_NEED_CELLULAR_PERMISSION:
            mRemoteService.setDownloadFlags(IDownloaderService.FLAGS_DOWNLOAD_OVER_CELLULAR);
            mRemoteService.requestContinueDownload();
            break;
        case STATE_PAUSED_SDCARD_UNAVAILABLE:
            dlState = DL_SAVEERROR;
            break;
        default:
            dlState = DL_ERROR;
            break;
        }
    }

    /**
     * Sent when the download progress changes.
     *
     * From com.google.android.vending.expansion.downloader.IDownloaderClient
     * 
     * @see com.google.android.vending.expansion.downloader.IDownloaderClient#onDownloadProgress(DownloadProgressInfo)
     */
    @Override
    public void onDownloadProgress(DownloadProgressInfo progress) {
        // The long totals are cast to int, so values above 2,147,483,647 bytes wrap.
        dlTotalSize = (int)progress.mOverallTotal;
        dlDownloadSize = (int)progress.mOverallProgress;
    }
}
