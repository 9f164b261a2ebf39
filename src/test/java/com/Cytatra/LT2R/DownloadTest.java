/*
 * Runs a local HTTP server on a free loopback port that serves a fixed 3000-byte body and answers
 * a Range header with the bytes from that offset and status 206. The tests drive MainActivity's
 * HTTP download against this server, polling its state until it leaves CONNECT_WAIT. The expansion
 * test binds CustomDownloaderService through Robolectric's shadows and posts downloader messages
 * straight into the activity's client stub, to check how each downloader state maps onto a DL_*
 * state. Each test gets a new server and activity from start, and stop shuts the server down
 * afterwards.
 */
package com.Cytatra.LT2R;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.google.android.vending.expansion.downloader.IStub;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** HTTP download and expansion file download. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    /**
     * The served content. start fills it with a repeating pattern, so bytes written at the wrong
     * offset fail the array comparison.
     */
    final byte[] body = new byte[3000];
    /**
     * The Range header of the most recent request, or null if it had none. The handler overwrites
     * it on every request, so it is read right after a single download.
     */
    String range;
    HttpServer server;
    String url;
    MainActivity activity;

    @Before
    public void start() throws Exception {
        for (int i = 0; i < body.length; i++) {
            body[i] = (byte) (i * 7);
        }
        // Port 0 lets the system choose a free port, and url reads the real port back. A backlog
        // of 0 selects the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/data", exchange -> {
            range = exchange.getRequestHeaders().getFirst("Range");
            // Strips every non-digit from the header, so "bytes=1000-" gives an offset of 1000.
            // Without a header the offset is 0 and the whole body is sent.
            int from = range == null ? 0 : Integer.parseInt(range.replaceAll("\\D", ""));
            // Sends 206 for a ranged request and 200 otherwise. The length is whatever remains, so
            // a 1000 offset gives 3000 - 1000 = 2000 bytes.
            exchange.sendResponseHeaders(range == null ? 200 : 206, body.length - from);
            exchange.getResponseBody().write(body, from, body.length - from);
            exchange.close();
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/data";
        // setup() takes the activity through create, start and resume, so it is ready for download
        // calls.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @After
    public void stop() {
        server.stop(0);
    }

    /**
     * Polls every 10 ms for at most 1000 rounds, about ten seconds, while the state is
     * CONNECT_WAIT. A download that hangs therefore shows up as CONNECT_WAIT in the assertion
     * instead of blocking the test forever.
     */
    int download(String from, String path, boolean resume) throws InterruptedException {
        activity.CONNECT_Start(from, path, resume);
        for (int i = 0; i < 1000 && activity.CONNECT_GetState() == MainActivity.CONNECT_WAIT; i++) {
            Thread.sleep(10);
        }
        return activity.CONNECT_GetState();
    }

    @Test
    public void httpDownloadSavesCountsAndResumes() throws Exception {
        File file = new File(activity.getFilesDir(), "data.bin");
        assertEquals(MainActivity.CONNECT_SUCCESS, download(url, file.getPath(), false));
        // resume was false, so the request must carry no Range header.
        assertNull(range);
        assertArrayEquals(body, Files.readAllBytes(file.toPath()));
        assertEquals(3000, activity.CONNECT_GetTotalSize());
        assertEquals(3000, activity.CONNECT_GetDownloadSize());

        // As an interrupted download leaves it.
        Files.write(file.toPath(), Arrays.copyOf(body, 1000));
        // With both the file and the activity's counter at 1000 bytes, the resumed request must
        // ask for "bytes=1000-". The finished file and both sizes must still come to the full 3000
        // bytes.
        activity.connectDownloadSize = 1000;
        assertEquals(MainActivity.CONNECT_SUCCESS, download(url, file.getPath(), true));
        assertEquals("bytes=1000-", range);
        assertArrayEquals(body, Files.readAllBytes(file.toPath()));
        assertEquals(3000, activity.CONNECT_GetTotalSize());
        assertEquals(3000, activity.CONNECT_GetDownloadSize());
    }

    @Test
    public void httpDownloadErrors() throws Exception {
        // Nothing normally listens on port 1, so the connection itself fails and gives
        // CONNECT_ERROR.
        assertEquals(MainActivity.CONNECT_ERROR, download("http://127.0.0.1:1/data", activity.getFilesDir() + "/x", false));
        // A save path inside a directory that does not exist also counts as CONNECT_ERROR, not as
        // a save error.
        assertEquals(MainActivity.CONNECT_ERROR, download(url, activity.getFilesDir() + "/no/such/dir", false));
        // On Linux, /dev/full opens but every write to it fails. That failure during writing is
        // what the test expects to see as CONNECT_SAVEERROR.
        assertEquals(MainActivity.CONNECT_SAVEERROR, download(url, "/dev/full", false));
    }

    /**
     * Skips the service and posts the message into the messenger of the activity's private
     * mDownloaderClientStub. Idling the main looper, which the stub's handler runs on, makes sure
     * the activity has handled the message before the method returns.
     */
    void sendToClient(int what, Bundle data) throws Exception {
        Message message = Message.obtain(null, what);
        message.setData(data);
        ((IStub) ReflectionHelpers.getField(activity, "mDownloaderClientStub")).getMessenger().send(message);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void expansionDownloadIsRefusedWithoutALicenceAndFollowsTheService() throws Exception {
        // Gives the shadow environment an obb directory. The expansion file is not in it, so
        // DL_Start has to start the service.
        ShadowEnvironment.addExternalDir("obb");
        Application application = activity.getApplication();
        // Binding to this component returns the created service's binder, so the activity's stub
        // talks to a live service instance.
        ServiceController<CustomDownloaderService> service = Robolectric.buildService(CustomDownloaderService.class).create();
        shadowOf(application).setComponentNameAndServiceForBindService(
                new ComponentName(application, CustomDownloaderService.class), service.get().onBind(null));

        activity.DL_Start("public key", new byte[] {4, 5, 6});
        assertEquals(MainActivity.DL_WAIT, activity.DL_GetState());
        // The expected name follows main.<versionCode>.<package>.obb, here with version code 1 and
        // package com.Cytatra.LT2REU.
        assertTrue(activity.DL_GetFileName().endsWith("/main.1.com.Cytatra.LT2REU.obb"));
        Intent started = shadowOf(application).getNextStartedService();
        assertEquals(CustomDownloaderService.class.getName(), started.getComponent().getClassName());
        // onStartCommand starts a licence check. Its refusal is sent to the bound clients as
        // STATE_FAILED_UNLICENSED, and idling the looper delivers it, which the activity maps to
        // DL_ERROR.
        service.withIntent(started).startCommand(0, 1);
        // The service gets the key that DL_Start stored in the activity.
        assertEquals("public key", service.get().getPublicKey());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(MainActivity.DL_ERROR, activity.DL_GetState());

        Bundle progress = new Bundle();
        progress.putLong(DownloaderClientMarshaller.PARAM_OVERALL_TOTAL, 5000);
        progress.putLong(DownloaderClientMarshaller.PARAM_OVERALL_PROGRESS, 1200);
        // Progress messages feed DL_GetTotalSize and DL_GetDownloadSize directly: 5000 total and
        // 1200 done.
        sendToClient(DownloaderClientMarshaller.MSG_ONDOWNLOADPROGRESS, progress);
        assertEquals(5000, activity.DL_GetTotalSize());
        assertEquals(1200, activity.DL_GetDownloadSize());
        Bundle state = new Bundle();
        state.putInt(DownloaderClientMarshaller.PARAM_NEW_STATE, IDownloaderClient.STATE_COMPLETED);
        sendToClient(DownloaderClientMarshaller.MSG_ONDOWNLOADSTATE_CHANGED, state);
        assertEquals(MainActivity.DL_SUCCESS, activity.DL_GetState());
        // An unavailable SD card pauses the download, which the activity reports as a save error.
        state.putInt(DownloaderClientMarshaller.PARAM_NEW_STATE, IDownloaderClient.STATE_PAUSED_SDCARD_UNAVAILABLE);
        sendToClient(DownloaderClientMarshaller.MSG_ONDOWNLOADSTATE_CHANGED, state);
        assertEquals(MainActivity.DL_SAVEERROR, activity.DL_GetState());
        // Paused by request: the activity asks the service to go on, which checks the licence again.
        state.putInt(DownloaderClientMarshaller.PARAM_NEW_STATE, IDownloaderClient.STATE_PAUSED_BY_REQUEST);
        sendToClient(DownloaderClientMarshaller.MSG_ONDOWNLOADSTATE_CHANGED, state);
        assertEquals(MainActivity.DL_ERROR, activity.DL_GetState());

        activity.DL_End();
        // DL_End unbinds the stub's connection, and the shadow records exactly one unbound
        // connection.
        assertEquals(1, shadowOf(application).getUnboundServiceConnections().size());
    }
}
