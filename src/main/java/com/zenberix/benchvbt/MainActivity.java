/*
 * Builds a screen with one button and turns each AppUpdater callback into a dialog or toast. At
 * start it registers the download receiver, resumes any pending download and runs a check marked
 * as automatic. The userInitiated flag decides whether "no update" and check errors are shown.
 * Download and install happen only from the user's positive dialog buttons, and the receiver is
 * unregistered when the activity is destroyed.
 */
package com.zenberix.benchvbt;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.widget.Button;
import android.widget.Toast;

/**
 * The app's start: keeps one AppUpdater for its lifetime, checks for updates when it starts and
 * on 检查更新, and shows each result the updater reports.
 */
public final class MainActivity extends Activity implements AppUpdater.Listener {
    private AppUpdater updater;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The activity is passed both as context and as listener, so every callback below arrives
        // on this instance.
        updater = new AppUpdater(this, this);
        Button check = new Button(this);
        check.setText("检查更新");
        check.setOnClickListener(view -> updater.checkForUpdate(true));
        setContentView(check);
        updater.registerDownloadReceiver();
        updater.resumePendingDownload();
        // false marks this as the automatic check, so onNoUpdate and onUpdateCheckError below stay
        // silent for its result.
        updater.checkForUpdate(false);
    }

    @Override
    protected void onDestroy() {
        // Unregistering before super.onDestroy keeps the receiver registered in onCreate from
        // outliving this activity.
        updater.unregisterDownloadReceiver();
        super.onDestroy();
    }

    @Override
    public void onUpdateAvailable(AppUpdater.UpdateInfo update, boolean canInstallOverExisting, boolean userInitiated) {
        // Each note becomes one line of the dialog message.
        String notes = String.join("\n", update.notes);
        AlertDialog.Builder dialog = new AlertDialog.Builder(this)
            .setTitle("发现新版本 " + update.versionName)
            .setNegativeButton("稍后", null);
        // With a signer mismatch no positive button is set, so 稍后 is the only choice and download
        // cannot be started from this dialog.
        if (canInstallOverExisting) {
            dialog.setMessage(notes).setPositiveButton("下载", (shown, which) -> updater.download(update));
        } else {
            dialog.setMessage(notes + "\n\n此版本的发布签名与当前安装版不匹配，无法覆盖安装。");
        }
        dialog.show();
    }

    @Override
    public void onNoUpdate(boolean userInitiated) {
        if (userInitiated) {
            Toast.makeText(this, "已是最新版本", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onUpdateCheckError(String message, boolean userInitiated) {
        if (userInitiated) {
            Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onDownloadStarted() {
        Toast.makeText(this, "正在下载更新", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onDownloadReady() {
        new AlertDialog.Builder(this)
            .setTitle("更新已下载")
            .setMessage("更新包已通过校验，是否立即安装？")
            .setPositiveButton("安装", (shown, which) -> updater.launchInstaller())
            .setNegativeButton("稍后", null)
            .show();
    }

    @Override
    public void onUpdateError(String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }
}
