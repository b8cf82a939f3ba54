/*
 * Checks a remote JSON manifest for a newer build of this app, downloads the APK through the
 * system DownloadManager, and hands it to the Android package installer once its SHA-256 and size
 * match the manifest. checkForUpdate fetches and parses the manifest on a worker thread and
 * reports the result through Listener. download enqueues the file and stores its id, expected
 * hash, version and size in SharedPreferences. Completion arrives through the broadcast receiver
 * or resumePendingDownload; both run processCompletedDownload, which hashes the file off the main
 * thread and marks it ready. launchInstaller proceeds only for the stored download whose id was
 * marked ready.
 */
package com.zenberix.benchvbt;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public final class AppUpdater {
    /**
     * Joined to updateServer() to form the manifest URL; parseManifest also requires every APK
     * path to start with this same directory.
     */
    private static final String MANIFEST_PATH =
        "/packages/android/zenberix-bench/latest.json";
    /**
     * Compared with the manifest's applicationId, so a manifest for another package is rejected
     * before any version check.
     */
    private static final String EXPECTED_PACKAGE = "com.zenberix.benchvbt";
    /**
     * Keys in this private preferences file keep download state across activity restarts;
     * clearDownloadState removes all of them except last-check.
     */
    private static final String PREFS = "zenberix-updater";
    private static final String PREF_LAST_CHECK = "last-check";
    private static final String PREF_DOWNLOAD_ID = "download-id";
    private static final String PREF_DOWNLOAD_SHA = "download-sha256";
    private static final String PREF_DOWNLOAD_VERSION = "download-version";
    private static final String PREF_DOWNLOAD_SIZE = "download-size";
    /**
     * ready-id holds the download id whose hash and size matched; prompted-id holds the id for
     * which onDownloadReady has already been delivered, so resumePendingDownload does not prompt
     * twice.
     */
    private static final String PREF_READY_ID = "ready-id";
    private static final String PREF_PROMPTED_ID = "prompted-id";
    /**
     * 12 × 60 × 60 × 1000 = 43,200,000 ms between automatic checks.
     */
    private static final long CHECK_INTERVAL_MS = 12L * 60L * 60L * 1_000L;
    private static final int CONNECT_TIMEOUT_MS = 6_000;
    private static final int READ_TIMEOUT_MS = 8_000;

    /**
     * Callbacks raised from worker threads arrive on the UI thread through post and are dropped if
     * the activity is finishing; download, resumePendingDownload and launchInstaller call the
     * listener directly on the caller's thread.
     */
    public interface Listener {
        void onUpdateAvailable(UpdateInfo update, boolean canInstallOverExisting, boolean userInitiated);
        void onNoUpdate(boolean userInitiated);
        void onUpdateCheckError(String message, boolean userInitiated);
        void onDownloadStarted();
        void onDownloadReady();
        void onUpdateError(String message);
    }

    public static final class UpdateInfo {
        public final long versionCode;
        public final String versionName;
        public final String url;
        public final String signerSha256;
        public final String sha256;
        public final long size;
        public final List<String> notes;

        /**
         * The parameters take sha256 before signerSha256, the reverse of the field order, so
         * callers must pass them in that order.
         */
        UpdateInfo(long versionCode, String versionName, String url, String sha256, String signerSha256, long size, List<String> notes) {
            this.versionCode = versionCode;
            this.versionName = versionName;
            this.url = url;
            this.sha256 = sha256;
            this.signerSha256 = signerSha256;
            this.size = size;
            this.notes = notes;
        }
    }

    private final Activity activity;
    private final DownloadManager downloadManager;
    private final SharedPreferences preferences;
    private final Listener listener;
    private boolean receiverRegistered;
    /**
     * Id that processCompletedDownload is currently hashing, or -1 when none; read and written
     * only under synchronized(this).
     */
    private long verifyingId = -1L;

    AppUpdater(Activity activity, Listener listener) {
        this.activity = activity;
        this.listener = listener;
        this.preferences = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        this.downloadManager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
    }

    /**
     * The flag makes repeated calls a no-op, so the receiver is registered at most once until
     * unregistered.
     */
    public void registerDownloadReceiver() {
        if (receiverRegistered) {
            return;
        }
        IntentFilter filter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        // From Android 13 a receiver registered at runtime must declare whether it is exported;
        // older releases use the two-argument overload.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            activity.registerReceiver(downloadReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            activity.registerReceiver(downloadReceiver, filter);
        }
        receiverRegistered = true;
    }

    public void unregisterDownloadReceiver() {
        if (!receiverRegistered) {
            return;
        }
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered; the flag is cleared either way.
        try {
            activity.unregisterReceiver(downloadReceiver);
        } catch (IllegalArgumentException ignored) {
            // 接收器已被注销时忽略。
        }
        receiverRegistered = false;
    }

    public void checkForUpdate(boolean userInitiated) {
        long now = System.currentTimeMillis();
        long lastCheck = preferences.getLong(PREF_LAST_CHECK, 0L);
        // Automatic checks are skipped within 12 hours of the last successful check, e.g. an
        // automatic call 8 hours after it returns without a request; user-initiated calls and a
        // stored time of 0 always proceed.
        if (!userInitiated && lastCheck > 0L && now - lastCheck < CHECK_INTERVAL_MS) {
            return;
        }
        // Network I/O cannot run on the main thread, so the request, parsing and version
        // comparison run here and results return through post.
        new Thread(() -> {
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(updateServer() + MANIFEST_PATH).openConnection();
                // Redirects are not followed, so any 3xx response fails the status check below and
                // is reported as an error.
                connection.setInstanceFollowRedirects(false);
                connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
                connection.setReadTimeout(READ_TIMEOUT_MS);
                connection.setRequestMethod("GET");
                connection.setRequestProperty("Accept", "application/json");
                connection.setRequestProperty("Cache-Control", "no-cache");
                int status = connection.getResponseCode();
                if (status != HttpURLConnection.HTTP_OK) {
                    throw new IllegalStateException("更新服务器返回 HTTP " + status);
                }
                // The body is capped at 256 × 1024 = 262,144 bytes; readText throws once the
                // running total passes that limit.
                String json = readText(connection.getInputStream(), 256 * 1024);
                UpdateInfo update = parseManifest(new JSONObject(json));
                // The timestamp is stored only after the manifest parses, so a failed check does
                // not delay the next automatic one.
                preferences.edit().putLong(PREF_LAST_CHECK, System.currentTimeMillis()).apply();
                long installed = installedVersionCode();
                if (update.versionCode > installed) {
                    // sameSigner tells the listener whether the new APK's signer hash matches the
                    // installed one; download repeats this comparison before enqueuing.
                    boolean sameSigner = currentSignerSha256().equals(update.signerSha256);
                    post(() -> listener.onUpdateAvailable(update, sameSigner, userInitiated));
                } else {
                    post(() -> listener.onNoUpdate(userInitiated));
                }
            } catch (Exception error) {
                // Exceptions without a message get a generic text.
                String message = error.getMessage() == null ? "无法检查更新" : "检查更新失败：" + error.getMessage();
                post(() -> listener.onUpdateCheckError(message, userInitiated));
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }, "zenberix-update-check").start();
    }

    /**
     * Validates the manifest and builds an UpdateInfo whose url is updateServer() plus the
     * manifest's file path. A missing required key makes getString or getLong throw, which
     * checkForUpdate reports as a check error.
     */
    private UpdateInfo parseManifest(JSONObject manifest) throws Exception {
        if (!EXPECTED_PACKAGE.equals(manifest.getString("applicationId"))) {
            throw new IllegalStateException("更新清单中的应用包名不匹配");
        }
        long versionCode = manifest.getLong("versionCode");
        String versionName = manifest.getString("versionName");
        String path = manifest.getString("file");
        // Hashes are lowercased so they compare equal to toHex output, which is lowercase.
        String sha256 = manifest.getString("sha256").toLowerCase(Locale.US);
        String signerSha256 = manifest.getString("signerSha256").toLowerCase(Locale.US);
        // optLong defaults to -1, which the size check below rejects, so size is effectively
        // required.
        long size = manifest.optLong("size", -1L);
        if (versionCode <= 0L || versionName.trim().isEmpty()) {
            throw new IllegalStateException("更新版本信息无效");
        }
        // The path must lie under the release directory, end in .apk and contain no "..":
        // /packages/android/zenberix-bench/app-7.apk passes, while
        // /packages/android/zenberix-bench/../x.apk fails.
        if (!path.startsWith("/packages/android/zenberix-bench/") || !path.endsWith(".apk") || path.contains("..")) {
            throw new IllegalStateException("更新文件地址不在 Zenberix 发布目录内");
        }
        // Both hashes must be exactly 64 lowercase hex digits, the length of a SHA-256 digest in
        // hex.
        if (!sha256.matches("[0-9a-f]{64}") || !signerSha256.matches("[0-9a-f]{64}")) {
            throw new IllegalStateException("更新清单缺少有效的 SHA-256 签名信息");
        }
        if (size <= 0L) {
            throw new IllegalStateException("更新包大小无效");
        }
        JSONArray rawNotes = manifest.optJSONArray("notes");
        List<String> notes = new ArrayList<>();
        // Notes are optional; entries are trimmed and blank ones dropped, so the list may be empty
        // but is never null.
        if (rawNotes != null) {
            for (int index = 0; index < rawNotes.length(); index++) {
                String note = rawNotes.optString(index, "").trim();
                if (!note.isEmpty()) {
                    notes.add(note);
                }
            }
        }
        return new UpdateInfo(versionCode, versionName, updateServer() + path, sha256, signerSha256, size, notes);
    }

    public void download(UpdateInfo update) {
        // Stops before enqueuing anything when the signer hash differs; currentSignerSha256
        // returns an empty string on failure, which cannot equal a 64-digit manifest value.
        if (!update.signerSha256.equals(currentSignerSha256())) {
            listener.onUpdateError("此更新的发布签名与当前安装版不匹配，已停止安装。");
            return;
        }
        long existingId = preferences.getLong(PREF_DOWNLOAD_ID, -1L);
        String existingSha = preferences.getString(PREF_DOWNLOAD_SHA, "");
        // A stored download with the same SHA-256 is reused rather than fetched again.
        if (existingId > 0L && update.sha256.equals(existingSha)) {
            int status = queryStatus(existingId);
            // Still in progress: report it as started again without enqueuing a duplicate.
            if (status == DownloadManager.STATUS_PENDING || status == DownloadManager.STATUS_RUNNING || status == DownloadManager.STATUS_PAUSED) {
                listener.onDownloadStarted();
                return;
            }
            if (status == DownloadManager.STATUS_SUCCESSFUL) {
                // If it was already hashed and marked ready, only prompt again; otherwise the
                // finished file still needs verification.
                if (preferences.getLong(PREF_READY_ID, -1L) == existingId) {
                    notifyDownloadReady(existingId);
                } else {
                    processCompletedDownload(existingId);
                }
                return;
            }
        }
        // Any other stored download is removed and its preferences cleared before a fresh request.
        // This covers a different hash, a failed download, or an unknown status, since queryStatus
        // returns -1 when the row is gone.
        if (existingId > 0L) {
            try {
                downloadManager.remove(existingId);
            } catch (Exception ignored) {
                // 旧任务可能已不存在。
            }
            clearDownloadState();
        }
        // Characters outside letters, digits, dot, underscore and hyphen are replaced, so "1.2
        // beta/3" becomes "zenberix-v1.2_beta_3.apk".
        String fileName = "zenberix-v" + update.versionName.replaceAll("[^A-Za-z0-9._-]", "_") + ".apk";
        // The APK is saved in the app's external files Downloads directory, and the notification
        // stays visible after completion.
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(update.url))
            .setTitle("Zenberix v" + update.versionName)
            .setDescription("正在下载并校验应用更新")
            .setMimeType("application/vnd.android.package-archive")
            .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
            .setDestinationInExternalFilesDir(activity, Environment.DIRECTORY_DOWNLOADS, fileName);
        // enqueue returns the id that every later step uses to find this download.
        long id = downloadManager.enqueue(request);
        // Storing the expected hash and size here lets processCompletedDownload check the file
        // even after the activity restarts; ready-id and prompted-id are cleared because they
        // described an earlier download.
        preferences.edit()
            .putLong(PREF_DOWNLOAD_ID, id)
            .putString(PREF_DOWNLOAD_SHA, update.sha256)
            .putLong(PREF_DOWNLOAD_VERSION, update.versionCode)
            .putLong(PREF_DOWNLOAD_SIZE, update.size)
            .remove(PREF_READY_ID)
            .remove(PREF_PROMPTED_ID)
            .apply();
        listener.onDownloadStarted();
    }

    /**
     * Reconciles the stored download id with its current DownloadManager status, covering
     * completions that happened while no receiver was registered.
     */
    public void resumePendingDownload() {
        long id = preferences.getLong(PREF_DOWNLOAD_ID, -1L);
        if (id <= 0L) {
            return;
        }
        int status = queryStatus(id);
        if (status == DownloadManager.STATUS_PENDING || status == DownloadManager.STATUS_RUNNING || status == DownloadManager.STATUS_PAUSED) {
            listener.onDownloadStarted();
        } else if (status == DownloadManager.STATUS_SUCCESSFUL && preferences.getLong(PREF_PROMPTED_ID, -1L) != id) {
            if (preferences.getLong(PREF_READY_ID, -1L) == id) {
                notifyDownloadReady(id);
            } else {
                processCompletedDownload(id);
            }
        } else if (status == DownloadManager.STATUS_FAILED) {
            clearDownloadState();
            listener.onUpdateError("更新包下载失败，请检查网络后重新检查更新。");
        }
    }

    private final BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) {
            if (!DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(intent.getAction())) {
                return;
            }
            long completedId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1L);
            // Completion broadcasts for other download ids are ignored by comparing against the
            // stored id.
            if (completedId == preferences.getLong(PREF_DOWNLOAD_ID, -1L)) {
                processCompletedDownload(completedId);
            }
        }
    };

    /**
     * Checks a finished download on a worker thread: it hashes the file and compares hash and size
     * with the values stored by download, then either marks the file ready or deletes it.
     */
    private void processCompletedDownload(long id) {
        synchronized (this) {
            // The receiver and resumePendingDownload can both trigger verification of the same id;
            // this check-and-set under the lock lets only one thread hash a given id at a time.
            if (verifyingId == id) {
                return;
            }
            verifyingId = id;
        }
        // Inside the lambda, this still refers to the AppUpdater instance, so the finally block
        // locks the same monitor as above.
        new Thread(() -> {
            try {
                // A status other than successful ends quietly, with no error callback.
                if (queryStatus(id) != DownloadManager.STATUS_SUCCESSFUL) {
                    return;
                }
                Uri localUri = downloadManager.getUriForDownloadedFile(id);
                if (localUri == null) {
                    throw new IllegalStateException("系统没有返回已下载文件");
                }
                String expectedSha = preferences.getString(PREF_DOWNLOAD_SHA, "");
                long expectedSize = expectedSizeFromManifest();
                DigestResult digest = digestDownloadedFile(localUri);
                // A hash mismatch alone fails; size is compared only when a positive size was
                // stored. Example: stored 5,000,000 and read 4,999,000 bytes removes the file and
                // clears the state.
                if (!expectedSha.equals(digest.sha256) || (expectedSize > 0 && expectedSize != digest.size)) {
                    downloadManager.remove(id);
                    clearDownloadState();
                    throw new IllegalStateException("下载包完整性校验失败，已删除该文件");
                }
                // ready-id is written before prompting, so launchInstaller and later resumes
                // accept this id.
                preferences.edit().putLong(PREF_READY_ID, id).apply();
                notifyDownloadReady(id);
            } catch (Exception error) {
                String message = error.getMessage() == null ? "无法校验更新包" : error.getMessage();
                post(() -> listener.onUpdateError(message));
            } finally {
                synchronized (this) {
                    // Reset so a later event for the same id can verify again.
                    verifyingId = -1L;
                }
            }
        }, "zenberix-update-verify").start();
    }

    /**
     * prompted-id is written inside the posted action, so if post drops it because the activity is
     * finishing, the id stays unprompted and resumePendingDownload prompts again later.
     */
    private void notifyDownloadReady(long id) {
        post(() -> {
            preferences.edit().putLong(PREF_PROMPTED_ID, id).apply();
            listener.onDownloadReady();
        });
    }

    /**
     * Returns -1 when no size was stored, which disables the size comparison.
     */
    private long expectedSizeFromManifest() {
        return preferences.getLong(PREF_DOWNLOAD_SIZE, -1L);
    }

    public void launchInstaller() {
        long id = preferences.getLong(PREF_DOWNLOAD_ID, -1L);
        // Installs only the stored download whose id was marked ready after the hash check.
        if (id <= 0L || preferences.getLong(PREF_READY_ID, -1L) != id) {
            listener.onUpdateError("更新包尚未完成校验。");
            return;
        }
        Uri uri = downloadManager.getUriForDownloadedFile(id);
        if (uri == null) {
            listener.onUpdateError("找不到已验证的更新包，请重新检查更新。");
            return;
        }
        Intent install = new Intent(Intent.ACTION_VIEW);
        install.setDataAndType(uri, "application/vnd.android.package-archive");
        // The read grant lets the installer open the content URI returned by DownloadManager.
        install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            activity.startActivity(install);
        } catch (Exception error) {
            // Reached when starting the installer activity throws; the user is told to install
            // manually.
            listener.onUpdateError("无法打开 Android 安装器，请从下载站手动安装。");
        }
    }

    private long installedVersionCode() throws PackageManager.NameNotFoundException {
        PackageInfo info = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
        // getLongVersionCode exists from API 28; older releases fall back to the int versionCode
        // field.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? info.getLongVersionCode() : info.versionCode;
    }

    /**
     * Hex SHA-256 of the first signing certificate of the installed package, or an empty string
     * when none is found or the lookup throws.
     */
    private String currentSignerSha256() {
        try {
            PackageInfo info;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                info = activity.getPackageManager().getPackageInfo(activity.getPackageName(), PackageManager.GET_SIGNING_CERTIFICATES);
            } else {
                info = activity.getPackageManager().getPackageInfo(activity.getPackageName(), PackageManager.GET_SIGNATURES);
            }
            // From API 28, signingInfo supplies the current signers; older releases read the
            // deprecated signatures array.
            Signature[] certificates = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? info.signingInfo.getApkContentsSigners()
                : info.signatures;
            if (certificates == null || certificates.length == 0) {
                return "";
            }
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            return toHex(digest.digest(certificates[0].toByteArray()));
        } catch (Exception ignored) {
            return "";
        }
    }

    /**
     * Returns the download's status column, or -1 when no row exists or the query throws; -1
     * matches none of the STATUS_ constants, so callers treat it as unknown.
     */
    private int queryStatus(long id) {
        DownloadManager.Query query = new DownloadManager.Query().setFilterById(id);
        try (Cursor cursor = downloadManager.query(query)) {
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS));
            }
        } catch (Exception ignored) {
            // 查询失败时返回未知状态。
        }
        return -1;
    }

    private static final class DigestResult {
        final String sha256;
        final long size;

        DigestResult(String sha256, long size) {
            this.sha256 = sha256;
            this.size = size;
        }
    }

    /**
     * Streams the file in 32 KiB chunks, updating the digest and counting bytes, so the whole APK
     * is never held in memory.
     */
    private DigestResult digestDownloadedFile(Uri uri) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        long size = 0;
        try (InputStream input = activity.getContentResolver().openInputStream(uri)) {
            if (input == null) {
                throw new IllegalStateException("无法读取已下载文件");
            }
            byte[] buffer = new byte[32 * 1024];
            int count;
            while ((count = input.read(buffer)) != -1) {
                digest.update(buffer, 0, count);
                size += count;
            }
        }
        return new DigestResult(toHex(digest.digest()), size);
    }

    /**
     * Reads at most maxBytes, checking the running total before writing each chunk, then decodes
     * the bytes as UTF-8; the try-with-resources also closes the caller's stream.
     */
    private String readText(InputStream input, int maxBytes) throws Exception {
        try (InputStream source = input; ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[4096];
            int total = 0;
            int count;
            while ((count = source.read(buffer)) != -1) {
                total += count;
                // With maxBytes 262,144, a total of exactly 262,144 passes and one more byte
                // throws.
                if (total > maxBytes) {
                    throw new IllegalStateException("更新清单过大");
                }
                output.write(buffer, 0, count);
            }
            return output.toString("UTF-8");
        }
    }

    /**
     * Removes every download-related key but keeps last-check, so the check interval is
     * unaffected.
     */
    private void clearDownloadState() {
        preferences.edit()
            .remove(PREF_DOWNLOAD_ID)
            .remove(PREF_DOWNLOAD_SHA)
            .remove(PREF_DOWNLOAD_VERSION)
            .remove(PREF_DOWNLOAD_SIZE)
            .remove(PREF_READY_ID)
            .remove(PREF_PROMPTED_ID)
            .apply();
    }

    /**
     * Host of the manifest and the APK: the system property update.server, else the release host.
     */
    private static String updateServer() {
        return System.getProperty("update.server", "https://updates.example");
    }

    /**
     * Runs action on the UI thread and drops it if the activity is finishing or destroyed, so
     * listeners are not called on a dead activity.
     */
    private void post(Runnable action) {
        activity.runOnUiThread(() -> {
            if (!activity.isFinishing() && !activity.isDestroyed()) {
                action.run();
            }
        });
    }

    private static String toHex(byte[] bytes) {
        StringBuilder builder = new StringBuilder(bytes.length * 2);
        for (byte item : bytes) {
            // item & 0xff turns the signed byte into 0–255 before formatting, so byte -1 becomes
            // 255 and prints ff; a 32-byte SHA-256 yields 64 characters.
            builder.append(String.format(Locale.US, "%02x", item & 0xff));
        }
        return builder.toString();
    }
}
