/*
 * Drives FileUploadingActivity end to end under Robolectric against an UploadServer on a free
 * local port. Before each test, the server's request, report and storage URLs are swapped into
 * AppConfig and the COSXMLUploadTask storage-URL property. Each test launches the screen from a
 * plain caller activity through open, then polls with await, which idles the main looper so
 * results posted there get delivered. Tests observe the screen's views, the latest dialog and
 * toast, and the server's recorded tasks and reports. A SilentServer or closed port makes one
 * request hang or be refused, and some tests restore the URL mid-way so a retry succeeds.
 */
package com.pelvevik.autorun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.pelvevik.autorunmarket.config.AppConfig;
import com.pelvevik.autorunmarket.tool.NetworkUtil;
import com.pelvevik.yunpan.R;
import com.tencent.cos.xml.transfer.COSXMLUploadTask;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

import model.UploadArgs;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stub.UploadServer;

@RunWith(RobolectricTestRunner.class)
public class FileUploadingActivityTest {

    /**
     * A fresh temporary directory per test holds the server's storage folder and every generated
     * file.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private UploadServer server;
    private Activity caller;

    @Before
    public void startServer() throws IOException {
        // Port 0 asks the system for any free port, read back through port(). The last argument is
        // 4 << 20 = 4,194,304, which is smaller than the 5 << 20 byte file in
        // quotaRefusalReportsEndedTaskAndCloses.
        server = new UploadServer(0, tmp.newFolder("storage"), 4 << 20);
        String base = "http://localhost:" + server.port();
        // AppConfig fields are static and outlive each test, so they are set again here before
        // every test, undoing any test that pointed them elsewhere.
        AppConfig.uploadRequestUrl = base + "/upload/request?";
        AppConfig.uploadReportUrl = base + "/upload/report?";
        // Points the upload task's storage requests at the server's /cos path; several tests
        // replace this property to make storage fail or hang.
        System.setProperty(COSXMLUploadTask.STORAGE_URL_PROPERTY, base + "/cos");
        // The caller is the activity the screen is launched from, and its shadow records the
        // started intent that open reads back.
        caller = Robolectric.setupActivity(Activity.class);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Goes through the public launch entry point and then builds the screen from the intent the
     * caller recorded. The test therefore sees the same extras a real caller sends, and setup()
     * takes the screen through create, start and resume.
     */
    private ActivityController<FileUploadingActivity> open(String path, String name, boolean script, String deviceId) {
        UploadArgs args = new UploadArgs();
        args.filePath = path;
        args.fileName = name;
        args.isScript = script;
        FileUploadingActivity.launch(caller, args, deviceId);
        return Robolectric.buildActivity(FileUploadingActivity.class,
                shadowOf(caller).getNextStartedActivityForResult().intent).setup();
    }

    private File file(String name, int size) throws IOException {
        File file = tmp.newFile(name);
        byte[] bytes = new byte[size];
        // Seeding Random with the size makes the content the same for equal sizes, so hashes are
        // repeatable between runs.
        new Random(size).nextBytes(bytes);
        try (RandomAccessFile out = new RandomAccessFile(file, "rw")) {
            out.write(bytes);
        }
        return file;
    }

    /** Idles the main looper until the condition holds, for at most 20 s. */
    private static void await(Callable<Boolean> condition) throws Exception {
        // Each round sleeps 10 ms so background threads can progress, then idles the main looper
        // to run what they posted. The assertion fails the test once 20 s have passed without the
        // condition holding.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static AlertDialog awaitDialog(Activity activity, int messageId) throws Exception {
        String message = activity.getString(messageId);
        // endsWith lets the dialog message carry extra text before the resource string. In
        // uploadsChineseNamedScriptAndReportsSuccess that extra text is the bracketed file name.
        await(() -> dialog() != null && dialog().isShowing() && String.valueOf(message(dialog())).endsWith(message));
        return dialog();
    }

    private static AlertDialog dialog() {
        // This is the latest dialog shown anywhere in the test, not only by the given activity,
        // and it is null before any dialog has appeared.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static CharSequence message(AlertDialog dialog) {
        return shadowOf(dialog).getMessage();
    }

    private static void click(AlertDialog dialog, int button) {
        // Idles after the click so that anything the button listener posted has run before the
        // next assertion.
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Map<String, String> awaitReport(String result) throws Exception {
        // Reports reach the server from a background thread, so the test waits for at least one
        // before reading the first.
        await(() -> !server.reports.isEmpty());
        Map<String, String> report = server.reports.get(0);
        assertEquals(result, report.get("result"));
        return report;
    }

    private UploadServer.Task onlyTask() {
        // Fails unless the server holds exactly one task, which also proves that a retry reused
        // the task instead of requesting a new one.
        assertEquals(1, server.tasks.size());
        return server.tasks.values().iterator().next();
    }

    private static String closedPortUrl() throws IOException {
        // Binding port 0 and closing the socket right away leaves a local port with no listener,
        // so connections to it are refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            return "http://localhost:" + socket.getLocalPort();
        }
    }

    /** A server that takes one connection, keeps its request line and never answers. */
    private static class SilentServer {
        final String url;
        /**
         * volatile because the accept thread writes the line while the test thread polls it.
         */
        volatile String requestLine;
        /**
         * Opens once the connection ends or fails, letting a test see that the client dropped its
         * storage connection.
         */
        final CountDownLatch closed = new CountDownLatch(1);

        SilentServer() throws IOException {
            final ServerSocket socket = new ServerSocket(0);
            url = "http://localhost:" + socket.getLocalPort();
            new Thread(() -> {
                try (Socket connection = socket.accept()) {
                    requestLine = new BufferedReader(new InputStreamReader(connection.getInputStream())).readLine();
                    // Drains until end of stream so the request stays unanswered until the client
                    // itself closes the socket.
                    while (connection.getInputStream().read() != -1) {
                    }
                } catch (IOException ignored) {
                }
                closed.countDown();
            }).start();
        }
    }

    private void assertClosedWith(Activity activity, String toast) {
        // Checks both that the activity called finish and that the latest toast has exactly the
        // given text.
        assertTrue(activity.isFinishing());
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void opensScreenAndAsksForTokenWithApkExtension() throws Exception {
        // The request server never answers, so the screen stays at its wait dialog while the test
        // inspects the first request line.
        SilentServer silent = new SilentServer();
        AppConfig.uploadRequestUrl = silent.url + "/upload/request?";
        File apk = file("game.apk", 100);
        FileUploadingActivity activity = open(apk.getPath(), "Game", false, "dev1").get();

        assertEquals("文件上传", ((TextView) activity.findViewById(R.id.head_title)).getText().toString());
        assertEquals("Game", ((TextView) activity.findViewById(R.id.fileName)).getText().toString());
        assertEquals("0%", ((TextView) activity.findViewById(R.id.progressText)).getText().toString());
        assertEquals(activity.getString(R.string.please_wait), message(dialog()));
        assertTrue(dialog().isShowing());

        await(() -> silent.requestLine != null);
        // The trailing & pins each whole value. The name gains the .apk extension taken from the
        // path, so Game plus game.apk gives Game.apk, and the MD5 must be the file's own.
        assertTrue(silent.requestLine.contains("filename=Game.apk&"));
        assertTrue(silent.requestLine.contains("file_md5=" + NetworkUtil.hashFile(apk.getPath()) + "&"));
    }

    @Test
    public void missingFileClosesScreen() throws Exception {
        // Covers a nonexistent path, an empty path and a null path; each must close the screen
        // with the same toast.
        for (String path : new String[]{tmp.getRoot() + "/none.js", "", null}) {
            FileUploadingActivity activity = open(path, "none.js", true, "dev1").get();
            assertClosedWith(activity, "文件不存在");
        }
    }

    @Test
    public void invalidDeviceIdClosesBeforeAnyRequest() throws Exception {
        // A device id of one space must close the screen before any dialog appears.
        FileUploadingActivity activity = open(file("a.js", 10).getPath(), "a.js", true, " ").get();

        assertTrue(activity.isFinishing());
        assertNull(dialog());
        // Waits briefly so that any stray background request would have reached the server before
        // the test checks that none did.
        Thread.sleep(200);
        assertTrue(server.tasks.isEmpty());
    }

    @Test
    public void uploadsChineseNamedScriptAndReportsSuccess() throws Exception {
        // 5 << 19 is 2,621,440 bytes, which is 2.5 MiB.
        File script = file("script.js", 5 << 19);
        // A display name with Chinese characters and a space checks that the name reaches the
        // server unchanged.
        FileUploadingActivity activity = open(script.getPath(), "测试 脚本.js", true, "dev1").get();

        AlertDialog done = awaitDialog(activity, R.string.upload_succ);
        assertEquals("【测试 脚本.js】 上传成功", message(done));
        assertEquals(100, ((ProgressBar) activity.findViewById(R.id.uploadBar)).getProgress());
        assertEquals("100%", ((TextView) activity.findViewById(R.id.progressText)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.uploadSucc).getVisibility());
        UploadServer.Task task = onlyTask();
        assertEquals("测试 脚本.js", task.fileName);
        assertEquals("1", task.result);
        // Comparing the MD5 of the local file with the MD5 of the object the server stored shows
        // that the bytes arrived intact.
        assertEquals(NetworkUtil.hashFile(script.getPath()), NetworkUtil.hashFile(server.object(task).getPath()));

        // Confirming the success dialog must finish the screen with RESULT_OK.
        click(done, DialogInterface.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    @Test
    public void quotaRefusalReportsEndedTaskAndCloses() throws Exception {
        File big = tmp.newFile("big.js");
        try (RandomAccessFile out = new RandomAccessFile(big, "rw")) {
            // setLength makes a 5 << 20 = 5,242,880 byte file without writing any content.
            out.setLength(5 << 20);
        }
        FileUploadingActivity activity = open(big.getPath(), "big.js", true, "dev1").get();

        await(activity::isFinishing);
        assertClosedWith(activity, activity.getString(R.string.upload_error));
        // The report must carry result 2 and the device id as tid, and the server must be left
        // with no task.
        assertEquals("dev1", awaitReport("2").get("tid"));
        assertTrue(server.tasks.isEmpty());
    }

    @Test
    public void otherRefusalsAndFailuresToastAndClose() throws Exception {
        // A directory has no md5: the server names the missing value.
        FileUploadingActivity activity = open(tmp.newFolder("dir.js").getPath(), "dir.js", true, "dev1").get();
        await(activity::isFinishing);
        assertClosedWith(activity, "缺少参数 file_md5");

        // An APK path without an extension fails before any request.
        activity = open(file("game", 10).getPath(), "Game", false, "dev1").get();
        await(activity::isFinishing);
        assertClosedWith(activity, activity.getString(R.string.upload_error));

        // A refused request connection must end with the generic upload_error toast, with no task
        // created on the server.
        AppConfig.uploadRequestUrl = closedPortUrl() + "/upload/request?";
        activity = open(file("a.js", 10).getPath(), "a.js", true, "dev1").get();
        await(activity::isFinishing);
        assertClosedWith(activity, activity.getString(R.string.upload_error));
        assertTrue(server.tasks.isEmpty());
    }

    @Test
    public void failedUploadResumesTheSameTask() throws Exception {
        // Keeps the working storage URL so it can be restored once the first attempt has failed.
        String storage = System.getProperty(COSXMLUploadTask.STORAGE_URL_PROPERTY);
        System.setProperty(COSXMLUploadTask.STORAGE_URL_PROPERTY, closedPortUrl() + "/cos");
        // 3 << 19 is 1,572,864 bytes.
        File script = file("a.js", 3 << 19);
        FileUploadingActivity activity = open(script.getPath(), "a.js", true, "dev1").get();

        AlertDialog resume = awaitDialog(activity, R.string.file_upload_fail2);
        // Restoring the URL before clicking lets the resumed attempt reach storage; onlyTask then
        // shows that no second task was requested.
        System.setProperty(COSXMLUploadTask.STORAGE_URL_PROPERTY, storage);
        click(resume, DialogInterface.BUTTON_POSITIVE);

        awaitDialog(activity, R.string.upload_succ);
        UploadServer.Task task = onlyTask();
        assertEquals("1", task.result);
        assertEquals(NetworkUtil.hashFile(script.getPath()), NetworkUtil.hashFile(server.object(task).getPath()));
    }

    @Test
    public void failedUploadWithoutNetworkOffersRetryAndNoCloses() throws Exception {
        // Clears the active network on the shared connectivity service, so the screen's
        // connectivity check finds none.
        shadowOf((ConnectivityManager) caller.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        System.setProperty(COSXMLUploadTask.STORAGE_URL_PROPERTY, closedPortUrl() + "/cos");
        FileUploadingActivity activity = open(file("a.js", 10).getPath(), "a.js", true, "dev1").get();

        // The negative button declines the retry. The screen must then finish and report the same
        // task id with result 2.
        click(awaitDialog(activity, R.string.upload_fail_no_network), DialogInterface.BUTTON_NEGATIVE);
        assertTrue(activity.isFinishing());
        assertEquals(onlyTask().id, awaitReport("2").get("taskid"));
    }

    @Test
    public void failedSuccessReportIsRetried() throws Exception {
        String reportUrl = AppConfig.uploadReportUrl;
        // Only the report URL fails, so the file reaches storage but the server never records a
        // result, and task.result stays null until the retry.
        AppConfig.uploadReportUrl = closedPortUrl() + "/upload/report?";
        FileUploadingActivity activity = open(file("a.js", 10).getPath(), "a.js", true, "dev1").get();

        AlertDialog retry = awaitDialog(activity, R.string.file_upload_fail2);
        assertNull(onlyTask().result);
        AppConfig.uploadReportUrl = reportUrl;
        // Restores the report URL before the retry so that the second report reaches the server
        // and sets result 1.
        click(retry, DialogInterface.BUTTON_POSITIVE);

        awaitDialog(activity, R.string.upload_succ);
        assertEquals("1", onlyTask().result);
    }

    @Test
    public void cancelDuringUploadAsksOnBackThenReportsEndedTask() throws Exception {
        // Storage requests hang on the silent server, so the upload stays in progress while the
        // test presses back and cancel.
        SilentServer storage = new SilentServer();
        System.setProperty(COSXMLUploadTask.STORAGE_URL_PROPERTY, storage.url + "/cos");
        FileUploadingActivity activity = open(file("a.js", 10).getPath(), "a.js", true, "dev1").get();
        await(() -> storage.requestLine != null);
        // The sleep and looper idle apply whatever was posted after the storage request started,
        // before the back button is pressed.
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();

        activity.findViewById(R.id.head_back).performClick();
        AlertDialog exit = awaitDialog(activity, R.string.upload_exit);
        // The negative answer must dismiss the exit dialog and leave the screen open.
        click(exit, DialogInterface.BUTTON_NEGATIVE);
        assertFalse(exit.isShowing());
        assertFalse(activity.isFinishing());

        // Cancel must finish the screen with RESULT_OK and report the task. It must also close the
        // hanging storage connection, seen when the latch opens.
        activity.findViewById(R.id.cancelUpload).performClick();
        assertClosedWith(activity, "取消上传");
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(onlyTask().id, awaitReport("2").get("taskid"));
        await(() -> storage.closed.getCount() == 0);
    }

    @Test
    public void backBeforeUploadStartsClosesAtOnce() throws Exception {
        // An unanswered request server holds the screen in the step before any upload starts.
        AppConfig.uploadRequestUrl = new SilentServer().url + "/upload/request?";
        FileUploadingActivity activity = open(file("a.js", 10).getPath(), "a.js", true, "dev1").get();

        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    @Test
    public void reportTaskStatusReportsEndedAndRetries() throws Exception {
        // Called statically without any activity; the test waits for at least two reports and
        // checks that every one of them carries the same fields.
        FileUploadingActivity.reportTaskStatus("dev1", "42");

        await(() -> server.reports.size() >= 2);
        for (Map<String, String> report : server.reports) {
            assertEquals("dev1", report.get("tid"));
            assertEquals("42", report.get("taskid"));
            assertEquals("2", report.get("result"));
        }
    }

    @Test
    public void leavingTheScreenReleasesTheCosServiceAndReturningGoesOn() throws Exception {
        String storageUrl = System.getProperty(COSXMLUploadTask.STORAGE_URL_PROPERTY);
        SilentServer storage = new SilentServer();
        System.setProperty(COSXMLUploadTask.STORAGE_URL_PROPERTY, storage.url + "/cos");
        // Keeps the controller rather than the activity so that the test can drive the stop and
        // restart lifecycle.
        ActivityController<FileUploadingActivity> screen = open(file("a.js", 10).getPath(), "a.js", true, "dev1");
        await(() -> storage.requestLine != null);
        Thread.sleep(100);

        // Leaving the screen must drop the hanging storage connection, seen when the silent
        // server's latch opens.
        screen.pause().stop();
        await(() -> storage.closed.getCount() == 0);

        System.setProperty(COSXMLUploadTask.STORAGE_URL_PROPERTY, storageUrl);
        // Restoring the storage URL before restart lets the resumed upload finish against the
        // working server.
        screen.restart().resume();
        awaitDialog(screen.get(), R.string.upload_succ);
        assertEquals("1", onlyTask().result);
    }
}
