/*
 * Runs MainActivity end to end under Robolectric against a local UpdateServer that serves a
 * temporary release folder. Setup writes the APK bytes at APK_PATH, gives the installed package
 * the certificate CERTIFICATE and enqueues one unrelated download. Each test publishes a
 * latest.json built by manifest(), clicks the check button or dialog buttons, and may act as the
 * phone's download service through finishDownload. It then asserts on toasts, dialogs, the
 * updater's stored preferences, DownloadManager requests, server request counts or the install
 * intent. settle() must follow every action so that work on the updater's threads and what it
 * posts to the UI has finished before asserting.
 */
package com.zenberix.benchvbt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import updateserver.UpdateServer;

/** Runs the app from its start against the update server's stand-in, as a person would. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final String PACKAGE = "com.zenberix.benchvbt";
    private static final String APK_PATH = "/packages/android/zenberix-bench/zenberix-2.0.apk";
    /**
     * These bytes are both served as the APK and hashed into the manifest's sha256, so a download
     * verifies only if exactly these bytes arrive.
     */
    private static final byte[] APK = "PK\3\4 release 2.0".getBytes(StandardCharsets.UTF_8);
    /**
     * Its SHA-256 is the manifest's signerSha256 by default, so the installed signer matches
     * unless a test overrides that field.
     */
    private static final Signature CERTIFICATE = new Signature(new byte[] {48, -126, 1, 10});

    @Rule public TemporaryFolder release = new TemporaryFolder();
    private UpdateServer server;
    private Application app;
    private DownloadManager downloads;

    @Before
    public void startServerAndPhone() throws Exception {
        server = new UpdateServer(release.getRoot().toPath());
        System.setProperty("update.server", server.url());
        // The leading slash is dropped because resolving an absolute path would replace the
        // release root rather than go under it.
        Path apk = release.getRoot().toPath().resolve(APK_PATH.substring(1));
        Files.createDirectories(apk.getParent());
        Files.write(apk, APK);
        app = RuntimeEnvironment.getApplication();
        PackageInfo installed = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(PACKAGE);
        installed.signingInfo = new SigningInfo();
        // The installed package reports CERTIFICATE as its signer, the value signerSha256 is
        // compared against.
        shadowOf(installed.signingInfo).setSignatures(new Signature[] {CERTIFICATE});
        downloads = app.getSystemService(DownloadManager.class);
        // A phone numbers downloads from 1; Robolectric from 0, which AppUpdater takes as none.
        downloads.enqueue(new DownloadManager.Request(Uri.parse(server.url() + "/other")));
    }

    @After
    public void stopServer() {
        server.close();
        // Clearing the property keeps one test's server address from leaking into the next.
        System.clearProperty("update.server");
    }

    private static String sha256(byte[] bytes) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte item : MessageDigest.getInstance("SHA-256").digest(bytes)) {
            // & 0xff turns the signed byte into 0 to 255 before formatting; for example -126
            // becomes 130 and prints as "82".
            hex.append(String.format("%02x", item & 0xff));
        }
        return hex.toString();
    }

    /**
     * Tests pass 1 to get "已是最新版本" and 2 to get an offer of version 2.0; the expected dialog text
     * shows only the first note, 更快的测速, not the " " entry.
     */
    private static JSONObject manifest(long versionCode) throws Exception {
        return new JSONObject()
            .put("applicationId", PACKAGE)
            .put("versionCode", versionCode)
            .put("versionName", "2.0")
            .put("file", APK_PATH)
            .put("sha256", sha256(APK))
            .put("signerSha256", sha256(CERTIFICATE.toByteArray()))
            .put("size", APK.length)
            .put("notes", new JSONArray().put("更快的测速").put(" "));
    }

    private void publish(JSONObject manifest) throws Exception {
        // Overwriting this file between checks changes what the next check fetches, since the
        // server reads it on each request.
        Path file = release.getRoot().toPath().resolve("packages/android/zenberix-bench/latest.json");
        Files.write(file, manifest.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** Waits for the updater's worker threads, then runs what they posted to the UI. */
    private static void settle() throws Exception {
        boolean waited;
        do {
            // Idling first runs posted UI work, which may itself start new worker threads such as
            // a download after a button press.
            shadowOf(Looper.getMainLooper()).idle();
            waited = false;
            for (Thread thread : Thread.getAllStackTraces().keySet()) {
                // Only threads whose names start with zenberix-update are waited on, each for at
                // most ten seconds.
                if (thread.getName().startsWith("zenberix-update")) {
                    thread.join(10_000);
                    waited = true;
                }
            }
        } while (waited);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static MainActivity launch() throws Exception {
        // setup() runs onCreate through onResume, so the automatic check starts here and settle
        // waits for it.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
        return activity;
    }

    private static void userCheck(MainActivity activity) throws Exception {
        // The button is the content view's only child because MainActivity passes it straight to
        // setContentView.
        Button check = (Button) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("检查更新", check.getText().toString());
        check.performClick();
        settle();
    }

    private static void press(int button) throws Exception {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        settle();
    }

    private static CharSequence latestDialogText() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null ? null : shadowOf(dialog).getTitle() + "\n" + shadowOf(dialog).getMessage();
    }

    /** The updater's stored state. */
    private SharedPreferences updaterState() {
        return app.getSharedPreferences("zenberix-updater", Context.MODE_PRIVATE);
    }

    /** Has the user check and download the published update; returns the id the app tracks. */
    private long downloadThroughApp(MainActivity activity) throws Exception {
        publish(manifest(2));
        userCheck(activity);
        press(AlertDialog.BUTTON_POSITIVE);
        // -1 means the updater stored no download id.
        return updaterState().getLong("download-id", -1);
    }

    /** Plays the phone's download service: fetches the request's URI and reports it done. */
    private void finishDownload(long id, byte[] replaceWith, boolean broadcast) throws Exception {
        DownloadManager.Request request = shadowOf(downloads).getRequest(id);
        byte[] bytes;
        // The request's URI is fetched from the server even when replaceWith is given, so the
        // server sees the request either way.
        try (InputStream input = new URL(shadowOf(request).getUri().toString()).openStream()) {
            bytes = replaceWith == null ? input.readAllBytes() : replaceWith;
        }
        shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        // Whatever the app later reads from the downloaded file's URI will be these bytes, which
        // is what its verification checks.
        shadowOf(app.getContentResolver()).registerInputStream(
            downloads.getUriForDownloadedFile(id), new ByteArrayInputStream(bytes));
        // With broadcast false the download finishes unseen, standing for completion while the app
        // was not running.
        if (broadcast) {
            app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .setPackage(PACKAGE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
            settle();
        }
    }

    @Test
    public void startShowsCheckControlAndUserCheckReportsUnreachableServer() throws Exception {
        server.close();
        // The closed server makes the automatic check fail, and the null toast check shows that
        // this failure stays silent.
        MainActivity activity = launch();
        assertTrue(shadowOf(app).hasReceiverForIntent(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)));
        assertNull("the automatic check's error stays quiet", ShadowToast.getTextOfLatestToast());
        userCheck(activity);
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("检查更新失败："));
    }

    @Test
    public void startShowsNewerVersionWithNotes() throws Exception {
        publish(manifest(2));
        launch();
        assertEquals("发现新版本 2.0\n更快的测速", latestDialogText());
    }

    @Test
    public void checkReportsUpToDateAndManifestErrorsToUserAndThrottlesAutomaticChecks() throws Exception {
        publish(manifest(1));
        MainActivity activity = launch();
        assertNull(ShadowToast.getTextOfLatestToast());
        userCheck(activity);
        assertEquals("已是最新版本", ShadowToast.getTextOfLatestToast());

        // Each row gives a manifest field, a bad value, and the exact toast a user check must show
        // for it; "0" for size is put as a string.
        String[][] broken = {
            {"applicationId", "com.example.other", "检查更新失败：更新清单中的应用包名不匹配"},
            {"file", "/packages/android/zenberix-bench/../evil.apk", "检查更新失败：更新文件地址不在 Zenberix 发布目录内"},
            {"sha256", "abc", "检查更新失败：更新清单缺少有效的 SHA-256 签名信息"},
            {"size", "0", "检查更新失败：更新包大小无效"},
        };
        for (String[] rule : broken) {
            publish(manifest(2).put(rule[0], rule[1]));
            userCheck(activity);
            assertEquals(rule[2], ShadowToast.getTextOfLatestToast());
        }

        publish(manifest(2));
        int requests = server.requests();
        launch();
        // An unchanged count shows the second launch made no request and so showed no dialog.
        assertEquals("a second automatic check within 12 hours", requests, server.requests());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        SharedPreferences state = updaterState();
        // Moving last-check back by 43,200,000 ms, that is 12 hours, makes the next launch check
        // the server again.
        state.edit().putLong("last-check", state.getLong("last-check", 0) - Duration.ofHours(12).toMillis()).commit();
        launch();
        assertEquals(requests + 1, server.requests());
        assertEquals("发现新版本 2.0\n更快的测速", latestDialogText());
    }

    @Test
    public void downloadButtonEnqueuesApkFromServer() throws Exception {
        publish(manifest(2));
        launch();
        press(AlertDialog.BUTTON_POSITIVE);
        // Two requests counting setup's, which took id 0, so this download is id 1.
        assertEquals(2, shadowOf(downloads).getRequestCount());
        assertEquals(Uri.parse(server.url() + APK_PATH), shadowOf(shadowOf(downloads).getRequest(1)).getUri());
        assertEquals("正在下载更新", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void downloadRefusesOtherSignerAndKeepsPendingRequest() throws Exception {
        publish(manifest(2).put("signerSha256", sha256(new byte[] {1})));
        MainActivity activity = launch();
        assertTrue(latestDialogText().toString().contains("签名与当前安装版不匹配"));
        assertEquals(View.GONE, ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).getVisibility());
        // Calling download directly with another signer shows it refuses even without the dialog;
        // the count stays at setup's single request.
        new AppUpdater(activity, activity).download(new AppUpdater.UpdateInfo(
            2, "2.0", server.url() + APK_PATH, sha256(APK), sha256(new byte[] {1}), APK.length, Collections.emptyList()));
        assertEquals("此更新的发布签名与当前安装版不匹配，已停止安装。", ShadowToast.getTextOfLatestToast());
        assertEquals(1, shadowOf(downloads).getRequestCount());

        downloadThroughApp(activity);
        downloadThroughApp(activity);
        // The second pass through the app finds its download still pending and enqueues nothing
        // new, yet the toast still shows.
        assertEquals("downloading again while pending", 2, shadowOf(downloads).getRequestCount());
        assertEquals("正在下载更新", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void finishedDownloadIsVerifiedAndOffersInstall() throws Exception {
        finishDownload(downloadThroughApp(launch()), null, true);
        assertEquals("更新已下载\n更新包已通过校验，是否立即安装？", latestDialogText());
    }

    @Test
    public void verificationDropsOtherBytesAndResumesFinishedDownloadAfterRestart() throws Exception {
        MainActivity activity = launch();
        long id = downloadThroughApp(activity);
        finishDownload(id, "tampered".getBytes(StandardCharsets.UTF_8), true);
        assertEquals("下载包完整性校验失败，已删除该文件", ShadowToast.getTextOfLatestToast());
        // After failed verification, both the request and the stored download-id are gone.
        assertNull(shadowOf(downloads).getRequest(id));
        assertFalse(updaterState().contains("download-id"));

        finishDownload(downloadThroughApp(activity), null, false);
        // With no broadcast, the latest dialog is still the update offer from the check.
        assertEquals("发现新版本 2.0\n更快的测速", latestDialogText());
        launch();
        // A fresh launch finds the finished download and offers to install it.
        assertEquals("更新已下载\n更新包已通过校验，是否立即安装？", latestDialogText());
    }

    @Test
    public void installButtonOpensOnlyTheVerifiedApk() throws Exception {
        MainActivity activity = launch();
        long id = downloadThroughApp(activity);
        // A new updater refuses to install while its download is unverified.
        new AppUpdater(activity, activity).launchInstaller();
        assertEquals("更新包尚未完成校验。", ShadowToast.getTextOfLatestToast());

        finishDownload(id, null, true);
        press(AlertDialog.BUTTON_POSITIVE);
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals(downloads.getUriForDownloadedFile(id), install.getData());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The read-grant flag lets the installer open the download's content URI.
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }
}
