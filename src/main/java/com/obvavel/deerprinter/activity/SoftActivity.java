/*
 * Downloads and installs an app update from the URL passed in the "url" extra. After storage
 * permissions are granted, a dialog asks for confirmation; the APK is then saved as
 * deerprinter.apk under SdUtils.getDownloadPath() while DownloadCircleDialog shows progress. On
 * success installApkO installs it. On Android 8.0 and later it first sends the user to the
 * unknown-sources setting if needed and retries the install from onActivityResult.
 */
package com.obvavel.deerprinter.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;

import androidx.appcompat.app.AlertDialog;

import com.obvavel.deerprinter.R;
import com.obvavel.deerprinter.custom.CakeResolveDialog;
import com.obvavel.deerprinter.custom.DownloadCircleDialog;
import com.obvavel.deerprinter.util.AppUtils;
import com.obvavel.deerprinter.util.DownloadUtils;
import com.obvavel.deerprinter.util.FormatUtils;
import com.obvavel.deerprinter.util.SdUtils;
import com.obvavel.deerprinter.util.ToastUtil;
import com.yanzhenjie.permission.Action;
import com.yanzhenjie.permission.AndPermission;

import java.util.List;

import me.jessyan.progressmanager.body.ProgressInfo;

public class SoftActivity extends Activity {
    /**
     * Created in onCreate before showNewVersion, so every download callback can use it.
     */
    DownloadCircleDialog dialogProgress;

    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_soft);
        this.dialogProgress = new DownloadCircleDialog(this);
        showNewVersion(getIntent().getStringExtra("url"));
    }

    private void showNewVersion(final String downloadUrl) {
        // If permission is denied only a log line is written; the screen stays open with no
        // dialog.
        AndPermission.with(this).runtime().permission(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE).onGranted(new Action<List<String>>() {
            public void onAction(List<String> list) {
                Log.i("以获得权限", list.toString());
                new AlertDialog.Builder(SoftActivity.this).setTitle("软件更新").setMessage("发现新版本").setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int which) {
                        SoftActivity.this.downloadApk(SoftActivity.this, downloadUrl);
                    }
                }).setNegativeButton("取消", null).show();
            }
        }).onDenied(new Action<List<String>>() {
            public void onAction(List<String> list) {
                Log.i("未获得权限", list.toString());
            }
        }).start();
    }

    public void downloadApk(final Activity activity, String url) {
        this.dialogProgress.show();
        // The file name here must match the path built in onDownloadSuccess and onActivityResult,
        // which install from the same location.
        DownloadUtils.getInstance().download(url, SdUtils.getDownloadPath(), "deerprinter.apk", new DownloadUtils.OnDownloadListener() {
            public void onDownloadSuccess() {
                SoftActivity.this.dialogProgress.dismiss();
                Log.i("恭喜你下载成功，开始安装", SdUtils.getDownloadPath() + "deerprinter.apk");
                ToastUtil.showShort("恭喜你下载成功，开始安装！");
                SoftActivity.this.installApkO(SoftActivity.this, SdUtils.getDownloadPath() + "deerprinter.apk");
            }

            public void onDownloading(ProgressInfo progressInfo) {
                SoftActivity.this.dialogProgress.setProgress(progressInfo.getPercent());
                if (!progressInfo.isFinish()) {
                    StringBuilder sb = new StringBuilder();
                    sb.append("(");
                    long speed = progressInfo.getSpeed();
                    // Example: a speed of 0 or below is printed raw, giving "(0/s)" before the
                    // downloading text; positive speeds go through FormatUtils.formatSize.
                    if (speed > 0) {
                        sb.append(FormatUtils.formatSize(activity, speed));
                    } else {
                        sb.append(speed);
                    }
                    sb.append("/s)");
                    sb.append("正在下载...");
                    SoftActivity.this.dialogProgress.setMsg(sb.toString());
                    return;
                }
                // Reached once the progress info reports finished; the dialog itself is dismissed
                // in onDownloadSuccess.
                SoftActivity.this.dialogProgress.setMsg("下载完成！");
            }

            public void onDownloadFailed() {
                SoftActivity.this.dialogProgress.dismiss();
                // Posting here makes the toast and finish run on the main thread whichever thread
                // calls onDownloadFailed.
                SoftActivity.this.runOnUiThread(new Runnable() {
                    public void run() {
                        ToastUtil.showLong("下载失败！请重试");
                        SoftActivity.this.finish();
                    }
                });
            }
        });
    }

    private void installApkO(Context context, String apkPath) {
        // Below 8.0 there is no per-app install permission to check, so the install starts
        // directly.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            AppUtils.installApk(context, apkPath);
        } else if (getPackageManager().canRequestPackageInstalls()) {
            Log.i("", "8.0手机已经拥有安装未知来源应用的权限，直接安装！");
            AppUtils.installApk(context, apkPath);
        } else {
            CakeResolveDialog cakeResolveDialog = new CakeResolveDialog(context, "安装应用需要打开安装未知来源应用权限，请去设置中开启权限", new CakeResolveDialog.OnOkListener() {
                public void onOkClick() {
                    Uri parse = Uri.parse("package:" + AppUtils.getAppPackageName());
                    Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, parse);
                    // This request code is matched in onActivityResult to resume the install.
                    SoftActivity.this.startActivityForResult(intent, 10086);
                }
            });
            cakeResolveDialog.show();
        }
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Returning from the "install unknown apps" settings screen
        if (requestCode == 10086) {
            Log.i("", "设置了安装未知应用后的回调。。。");
            // The install is retried whatever the result code; if permission is still missing,
            // installApkO shows the dialog again.
            installApkO(this, SdUtils.getDownloadPath() + "deerprinter.apk");
        }
    }
}
