/*
 * Redirects System.out during each test so that the engine's calls, which print one line each, are
 * captured in a buffer and also echoed. engineLines returns what was captured since the last read
 * and clears it. Tests drive the activity through an ActivityController and call its
 * GLSurfaceView.Renderer callbacks directly. They then check the captured lines, such as
 * setViewSize, render, suspend and resume, together with fields the activity exposes to its
 * package.
 */
package com.Cytatra.LT2R;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.content.Context;
import android.opengl.GLSurfaceView;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.Cytatra.LT2REU.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.io.PrintStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

/** Start, frame loop, touch, back key, pause and resume. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /** What the native engine stand-in prints, one line a call; it is printed too. */
    final ByteArrayOutputStream engine = new ByteArrayOutputStream();
    /**
     * The original System.out, used to echo every byte and restored in restore.
     */
    PrintStream out;
    ActivityController<MainActivity> controller;
    MainActivity activity;

    @Before
    public void start() {
        out = System.out;
        // Every byte goes both to the capture buffer and to the real output. Autoflush is on, so
        // each println is passed on at once.
        System.setOut(new PrintStream(new OutputStream() {
            @Override
            public void write(int b) {
                engine.write(b);
                out.write(b);
            }
        }, true));
        // The redirect is set up before setup, so the engine's init line from activity start-up is
        // captured.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    @After
    public void restore() {
        System.setOut(out);
    }

    String engineLines() {
        String s = engine.toString();
        engine.reset();
        return s;
    }

    @Test
    public void startShowsTheGlViewAndStartsTheEngine() {
        View glView = activity.findViewById(R.id.glView);
        assertTrue(glView instanceof GLSurfaceView);
        // The activity itself is the view's renderer, so its onSurfaceChanged and onDrawFrame are
        // the renderer callbacks.
        assertSame(activity, ReflectionHelpers.getField(glView, "mRenderer"));
        assertTrue(activity.getFilesDir().isDirectory());
        int flags = activity.getWindow().getDecorView().getSystemUiVisibility();
        assertEquals(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION, flags & (View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION));
        assertTrue(engineLines().contains("init\n"));
    }

    @Test
    public void frameLoopSizesRendersOncePerBackPressAndResumesAfterTheKeyguard() {
        // Drops the lines printed during setup.
        engineLines();
        activity.onSurfaceChanged(null, 640, 480);
        assertEquals("setViewSize 640 480\n", engineLines());

        // onKeyDown sets cont to 2. The next frame passes it on as the second render number, and
        // the frame after shows 0, so one press reaches exactly one frame.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, null));
        activity.onDrawFrame(null);
        assertTrue(engineLines().matches("render 1 2 0 .*\n"));
        activity.onDrawFrame(null);
        assertTrue(engineLines().matches("render \\d+ 0 0 .*\n"));

        // Pausing sets suspend and tells the engine once.
        controller.pause();
        assertTrue(activity.suspend);
        assertEquals("suspend\n", engineLines());
        KeyguardManager keyguard = (KeyguardManager) activity.getSystemService(Context.KEYGUARD_SERVICE);
        // While the keyguard restricts input, drawing a frame neither resumes nor renders.
        shadowOf(keyguard).setinRestrictedInputMode(true);
        activity.onDrawFrame(null);
        assertTrue(activity.suspend);
        assertEquals("", engineLines());

        shadowOf(keyguard).setinRestrictedInputMode(false);
        // Once the keyguard is gone, the next frame clears suspend, resumes the engine and then
        // renders in that same frame.
        activity.onDrawFrame(null);
        assertFalse(activity.suspend);
        assertTrue(engineLines().matches("resume\nrender \\d+ 0 0 .*\n"));
    }

    /**
     * Builds an event with one pointer per x,y pair, with ids 0, 1, 2 and so on in order, for the
     * given action.
     */
    static MotionEvent touch(int action, float... xy) {
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        return MotionEvent.obtain(0, 0, action, n, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void touchKeepsTwoPointersAndAPressBetweenFramesReachesOneFrame() {
        activity.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 10, 20));
        // Three pointers are given, but only the first two are kept: touchCount is 2 and the
        // arrays hold their coordinates.
        activity.onTouchEvent(touch(MotionEvent.ACTION_POINTER_2_DOWN, 10, 20, 30, 40, 50, 60));
        assertEquals(2, activity.touchCount);
        assertArrayEquals(new float[] {10, 30}, activity.touchX, 0);
        assertArrayEquals(new float[] {20, 40}, activity.touchY, 0);
        activity.onTouchEvent(touch(MotionEvent.ACTION_POINTER_2_UP, 10, 20));
        assertEquals(1, activity.touchCount);
        activity.onDrawFrame(null);

        // A press and release that both happen before the next frame still show in that frame,
        // with 1 as the third render number and coordinates 5 6. The following frame goes back to
        // 0.
        activity.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 5, 6));
        activity.onTouchEvent(touch(MotionEvent.ACTION_UP, 5, 6));
        engineLines();
        activity.onDrawFrame(null);
        assertTrue(engineLines().matches("render \\d+ 0 1 5 6 .*\n"));
        activity.onDrawFrame(null);
        assertTrue(engineLines().matches("render \\d+ 0 0 .*\n"));
    }

    @Test
    public void backKeyIsConsumedAndOtherKeysAreNot() {
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, null));
        assertEquals(2, activity.cont);
        // Returning false leaves keys other than Back to the system.
        assertFalse(activity.onKeyDown(KeyEvent.KEYCODE_A, null));
    }

    @Test
    public void pauseSuspendsMovieAndEngineAndResumeRestoresThem() throws Exception {
        // Every media source reports a length of 1000 ms with no preparation delay, so the player
        // is ready as soon as the looper runs.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        File movie = new File(activity.getFilesDir(), "movie");
        Files.write(movie.toPath(), new byte[16]);
        assertTrue(activity.MO_PlayMovie(movie.getPath(), 0, 16));
        activity.UI_StartEditText("name", 0);
        engineLines();

        // Pausing must stop the movie as well as suspend the engine.
        controller.pause();
        assertFalse(activity.MO_GetState());
        assertEquals("suspend\n", engineLines());
        // The immersive flags are cleared by hand, so the check below proves that resume sets them
        // again.
        activity.getWindow().getDecorView().setSystemUiVisibility(0);
        controller.resume();
        assertTrue(activity.MO_GetState());
        assertFalse(activity.UI_GetEditState());
        assertNotEquals(0, activity.getWindow().getDecorView().getSystemUiVisibility()
                & View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);

        // A movie that was paused by its own call stays paused through an activity pause and
        // resume.
        activity.MO_PauseMovie(true);
        controller.pause().resume();
        assertFalse(activity.MO_GetState());
    }

    @Test
    public void movieAtAnOffsetPlaysPausesReportsAndMakesItsTexture() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        File movie = new File(activity.getFilesDir(), "movie.pak");
        Files.write(movie.toPath(), new byte[64]);
        activity.MO_SetVolume(0.5f);
        // Plays the 32 bytes that start at offset 16 of the 64-byte file, as for a movie stored
        // inside a larger file.
        assertTrue(activity.MO_PlayMovie(movie.getPath(), 16, 32));
        assertTrue(activity.MO_GetState());
        assertEquals(0.5f, shadowOf(activity.moviePlayer).getLeftVolume(), 0);
        // Advancing the main looper's clock by 300 ms moves the shadow player's position by the
        // same amount.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals(300, activity.MO_GetPosition());
        activity.MO_PauseMovie(true);
        assertFalse(activity.MO_GetState());
        activity.MO_PauseMovie(false);
        assertTrue(activity.MO_GetState());

        engineLines();
        // The two calls together print exactly one MO_CreateTexture line, so the texture is
        // created once and not on every call.
        assertEquals(16, activity.MO_UpdateTexture().length);
        activity.MO_UpdateTexture();
        assertTrue(engineLines().matches("MO_CreateTexture 0 0 -> \\d+\n"));

        activity.MO_ReleaseMovie();
        assertFalse(activity.MO_GetState());
        assertNull(activity.movieTexture);
        // A file that does not exist makes MO_PlayMovie return false.
        assertFalse(activity.MO_PlayMovie(new File(activity.getFilesDir(), "missing").getPath(), 0, 1));
    }
}
