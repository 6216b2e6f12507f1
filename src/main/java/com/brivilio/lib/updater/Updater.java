/*
 * Checks a remote service for a newer app build or theme bundle, downloads it with the system
 * DownloadManager, then either opens the package installer or unpacks the zip into the theme
 * directory. checkNewVersion stores the offer in fields, and doUpdate runs only once both the
 * response has arrived and readyToUpdate has been called, whichever comes second. doUpdate chooses
 * between a reminder dialog, an immediate download, or the install prompt for a file already on
 * disk. A broadcast receiver and a polling thread follow the download and share the single dialog
 * handle. UpdaterHandle gets onReady and onComplete on the UI thread, each at most once per
 * instance, and release unregisters any pending receiver.
 */
package com.brivilio.lib.updater;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.util.Log;
import android.view.View;

import androidx.core.content.FileProvider;

import com.brivilio.lib.request.HttpJsonRequestParam;
import com.brivilio.lib.request.HttpRequest;
import com.brivilio.lib.request.HttpRequestError;
import com.brivilio.lib.utils.Helper;
import com.umeng.analytics.MobclickAgent;

import java.io.File;

import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;
import org.zeroturnaround.zip.ZipUtil;

public class Updater {
    private static final String TAG = "UPDATER";
    /**
     * Used to reach the UI thread, system services, dialogs and receiver registration, so it must
     * stay alive for the whole download.
     */
    private Activity mActivity;
    private UpdaterHandle mUpdaterHandle;
    /**
     * Target directory for theme bundles; installTheme stages files in a sibling directory named
     * by appending "_temp" to this path.
     */
    private String mThemePath;
    private String mThemeVersion;

    /**
     * Zero means no download in flight; the polling thread stops once this drops to zero or below.
     */
    private long mDownloadId = 0;
    private BroadcastReceiver mDownloadReceiver = null;

    /**
     * Set only by readyToUpdate; onSuccess starts doUpdate itself only when this is already true.
     */
    private boolean mReadyToUpdate = false;
    /**
     * Comes from the server but is also forced to true when a complete file already exists; it
     * hides the cancel buttons and is the value passed to onComplete.
     */
    private boolean mForceUpdate;
    private boolean mNoremind;
    /**
     * When true, a finished theme install closes the dialog instead of leaving it in its completed
     * state.
     */
    private boolean noFinishRemind;
    private String mRemindTitle;
    private String mRemindWord;
    private String mTitle;
    private String mDesc;
    private String mUrl;
    private String mFilename;
    private File mDownloadPath;
    private File mDownloadFile;
    /**
     * The server value, or -1 when absent; doUpdate treats any value of zero or less as an unknown
     * size.
     */
    private int mFilesize; // byte
    private String mVersion;
    /**
     * Null until a response carries a "new" offer, "" when that offer has an unsupported type, and
     * otherwise "app" or "theme"; readyToUpdate acts only on a non-empty value.
     */
    private String mType;

    /**
     * The two events use distinct bits so mTriggerFlag can record both at once.
     */
    private final int EVENT_READY = 1;
    private final int EVENT_COMPLETE = 2;
    private int mTriggerFlag = 0;

    /**
     * Both callbacks are posted to the UI thread through triggerEvent.
     */
    public interface UpdaterHandle {
        void onReady();
        void onComplete(boolean force);
    }

    public Updater(Activity activity, String themePath, String themeVersion) {
        mActivity = activity;
        mThemePath = themePath;
        mThemeVersion = themeVersion;
    }

    public void setUpdaterHandle(UpdaterHandle handle) {
        mUpdaterHandle = handle;
    }

    /**
     * Fires each event at most once, because its bit is never cleared. Example: with a flag of 0,
     * passing 1 sets the flag to 1 and posts onReady; passing 1 again finds the bit set and does
     * nothing; passing 2 sets the flag to 3 and posts onComplete.
     */
    public void triggerEvent(int evt) {
        boolean triggered = (mTriggerFlag & evt) > 0;
        if (!triggered) {
            mTriggerFlag |= evt;

            if (mUpdaterHandle != null) {
                if (evt == EVENT_READY) {
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mUpdaterHandle.onReady();
                        }
                    });
                } else if (evt == EVENT_COMPLETE) {
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // mForceUpdate is read when the runnable runs, not when it is posted.
                            mUpdaterHandle.onComplete(mForceUpdate);
                        }
                    });
                }
            }
        }
    }

    public void checkNewVersion() {
        Log.d(TAG, "checkNewVersion: ");
        HttpJsonRequestParam param = new HttpJsonRequestParam();
        try {
            PackageInfo pkgInfo = mActivity.getPackageManager().getPackageInfo(mActivity.getApplication().getPackageName(), 0);
            SharedPreferences pref = mActivity.getSharedPreferences("user_default", Context.MODE_PRIVATE);

            param.put("app_package", pkgInfo.packageName);
            param.put("app_version", pkgInfo.versionName);
            param.put("app_version_code", pkgInfo.versionCode);
            param.put("app_first_install_time", pkgInfo.firstInstallTime);
            param.put("app_last_update_time", pkgInfo.lastUpdateTime);
            param.put("theme_version", mThemeVersion);
            // Falls back to an empty string when the preference has never been stored.
            param.put("experience_mode", pref.getString("experience_mode", ""));
            // If the manifest has no meta-data bundle, the NullPointerException is reported to
            // analytics and the request is still sent with the values put before the failure.
            param.put("channel", mActivity.getPackageManager().getApplicationInfo(mActivity.getApplication().getPackageName(), PackageManager.GET_META_DATA).metaData.getString("UMENG_CHANNEL"));
        } catch (PackageManager.NameNotFoundException e) {
            Log.d(TAG, "checkNewVersion: name not fouond.");
            triggerEvent(EVENT_READY);
            return;
        } catch (NullPointerException e) {
            MobclickAgent.reportError(mActivity, e);
        }

        Log.d(TAG, "checkNewVersion: action.");
        HttpRequest.getInstance().action("CheckNewVersion", param, new HttpRequest.OnResultListener() {
            @Override
            public void onSuccess(JSONObject data, Response response) {
                Log.d(TAG, "onSuccess: " + data.toString());
                try {
                    JSONObject result = data.getJSONObject("result");
                    // A response without "new" means nothing to update, so the caller is released
                    // at once.
                    if (result.has("new")) {
                        JSONObject mainData = result.getJSONObject("new");

                        mRemindTitle = mainData.optString("remind_title", "");
                        mRemindWord = mainData.optString("remind_word", "");

                        mUrl = mainData.optString("download_url", "");
                        // getName keeps only the last path component, so a value such as
                        // "../x/a.apk" becomes "a.apk" and the file stays inside the download
                        // directory.
                        mFilename = new File(mainData.optString("download_filename", "airoom.apk")).getName();
                        if (mFilename.isEmpty() || mFilename.equals(".") || mFilename.equals("..")) {
                            mFilename = "airoom.apk";
                        }
                        // This is an app-specific external directory, so the app can write the
                        // destination file there.
                        mDownloadPath = mActivity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
                        mDownloadFile = new File(mDownloadPath, mFilename);
                        mFilesize = mainData.optInt("filesize", -1);
                        mTitle = mainData.optString("title", "");
                        mDesc = mainData.optString("desc", "");
                        mVersion = mainData.optString("version", "");
                        mForceUpdate = mainData.optBoolean("force_update", false);
                        mNoremind = mainData.optBoolean("no_remind", false);
                        noFinishRemind = mainData.optBoolean("no_finish_remind", false);
                        mType = mainData.optString("type", "");

                        // Any type other than "app" or "theme" is cleared to "", so a later
                        // readyToUpdate does nothing.
                        if (!mType.equals("app") && !mType.equals("theme")) {
                            mType = "";
                            triggerEvent(EVENT_READY);
                            return;
                        }

                        // If readyToUpdate came first, the update starts here on the UI thread;
                        // otherwise readyToUpdate starts it later.
                        if (mReadyToUpdate) {
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    doUpdate();
                                }
                            });
                        }
                    } else {
                        triggerEvent(EVENT_READY);
                    }
                } catch (JSONException e) {
                    Log.d(TAG, "except: " + e.toString());
                    triggerEvent(EVENT_READY);
                    return;
                }
            }

            @Override
            public void onFail(HttpRequestError error) {
                Log.d(TAG, "onFail: " + error.toString());
                triggerEvent(EVENT_READY);
            }
        });
    }

    /**
     * Reuses a file already on disk when possible. Example: with mFilesize 1000, a 1000-byte file
     * goes straight to the install prompt, while a 600-byte file is deleted and downloaded again.
     */
    private void doUpdate() {
        Log.d(TAG, "doUpdate: " + mDownloadFile.exists());
        if (mDownloadFile.exists()) {
            // An existing file of unknown size or matching size is treated as a complete download
            if (mFilesize <= 0 || mDownloadFile.length() == mFilesize) {
                // Forcing here makes showDownloadedRemind unpack a theme immediately, and
                // onComplete later reports true.
                mForceUpdate = true;

                showDownloadedRemind();
                return;
            }
            mDownloadFile.delete();
        }

        if (mNoremind) {
            downloadApk();
        } else {
            showNewVersionRemind();
        }

        // A non-forced update releases the caller with onReady straight away, while a forced
        // update keeps the caller waiting behind the dialog.
        if (!mForceUpdate) {
            triggerEvent(EVENT_READY);
        }
    }

    private UpdateDialog mDialog;
    /**
     * Handle to the one dialog currently shown, with null meaning none; downloadApk and
     * showDownloadedRemind reuse it instead of opening a second dialog.
     */
    private UpdateDialog.Handle mDialogHandle;

    /**
     * Offers the update before anything is downloaded; the download begins only from the confirm
     * button.
     */
    private void showNewVersionRemind() {
        UpdateDialog.Builder builder = new UpdateDialog.Builder(mActivity);
        builder.setTitle(mTitle);
        builder.setMessage(mRemindWord);
        builder.setVersion(mVersion);

        mDialogHandle = builder.getHandle();

        // Dismissing and clearing the handle first makes downloadApk build a fresh progress
        // dialog.
        mDialogHandle.setConfirmButton("立即更新", new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mDialogHandle != null) {
                    mDialogHandle.dismiss();
                    mDialogHandle = null;
                }
                downloadApk();
            }
        });

        // A forced update gets no cancel button, so the user cannot skip it.
        if (!mForceUpdate) {
            mDialogHandle.setCancelButton("稍后更新", new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (mDialogHandle != null) {
                        mDialogHandle.dismiss();
                        mDialogHandle = null;
                    }
                }
            });
        }

        builder.create().show();
    }

    /**
     * Safe to call repeatedly, because the handle is cleared after the first dismiss.
     */
    private void closeDialog() {
        if (mDialogHandle != null) {
            mDialogHandle.dismiss();
            mDialogHandle = null;
        }
    }

    /**
     * Enqueues the download, switches the dialog into progress mode, and arms a completion
     * receiver and a progress poller.
     */
    private void downloadApk() {
        DownloadManager downManager = (DownloadManager) mActivity.getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Request req = new DownloadManager.Request(Uri.parse(mUrl));
        // The destination is mDownloadFile, so the receiver, the installer and installTheme all
        // read the same path.
        req.setDestinationUri(Uri.fromFile(mDownloadFile));
        req.setTitle(mTitle);
        req.setDescription(mDesc);

        if (mType.equals("app")) {
            req.setMimeType("application/vnd.android.package-archive");
        } else if (mType.equals("theme")) {
            req.setMimeType("application/zip");
        }

        mDownloadId = downManager.enqueue(req);

        Log.d(TAG, "onReceive: begin download" + mDownloadId);

        UpdateDialog.Builder builder = null;

        // A new dialog is built only when none is open, for example after the confirm button or on
        // the no-remind path; otherwise the open dialog is switched to progress mode.
        if (mDialogHandle == null) {
            builder = new UpdateDialog.Builder(mActivity);

            builder.setTitle(mTitle);
            builder.setMessage(mRemindWord);
            builder.setVersion(mVersion);

            mDialogHandle = builder.getHandle();
        }

        // Both buttons are disabled during the download; only a non-forced update re-enables
        // cancel, and cancel only closes the dialog, which also ends the polling thread.
        mDialogHandle.setConfirmEnable(false);
        mDialogHandle.setCancelEnable(false);
        mDialogHandle.setProgressEnable(true);

        if (!mForceUpdate) {
            mDialogHandle.setCancelEnable(true);
            mDialogHandle.setCancelButton(null, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    closeDialog();
                }
            });
        }


        // Only a dialog built in this call needs to be shown.
        if (builder != null) {
            builder.create().show();
        }

        // Unregistering any earlier receiver keeps exactly one registration.
        if (mDownloadReceiver != null) {
            mActivity.unregisterReceiver(mDownloadReceiver);
            mDownloadReceiver = null;
        }

        mDownloadReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (action.equals(DownloadManager.ACTION_DOWNLOAD_COMPLETE)) {
                    long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);

                    // The receiver unregisters itself and resets mDownloadId, which ends the
                    // polling loop.
                    mActivity.unregisterReceiver(mDownloadReceiver);
                    mDownloadReceiver = null;

                    Log.d(TAG, "onReceive: download complete" + id);

                    mDownloadId = 0;

                    // On a missing file the dialog closes, and no event fires here.
                    if (!mDownloadFile.exists()) {
                        Log.d(TAG, "onReceive: download fail file not found.");
                        closeDialog();
                        return;
                    }

                    // A forced update goes to the install prompt or theme unpack; a non-forced app
                    // installs at once, and a non-forced theme only closes the dialog.
                    if (mForceUpdate) {
                        showDownloadedRemind();
                    } else {
                        if (mType.equals("app")) {
                            closeDialog();

                            doInstall();
                        } else {
                            closeDialog();
                        }
                    }
                }
            }
        };

        mActivity.registerReceiver(mDownloadReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));

        // Poll the download progress while the download and its dialog are active
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Stops once the receiver is gone, the id is reset or the dialog is closed, with a
                // check every 500 ms.
                while (true) {
                    if (mDownloadReceiver == null || mDownloadId <= 0 || mDialogHandle == null) {
                        break;
                    }

                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {

                    }

                    if (mDownloadId <= 0) {
                        continue;
                    }

                    DownloadManager.Query query = new DownloadManager.Query();
                    query.setFilterById(mDownloadId);
                    Cursor c = downManager.query(query);
                    if (c != null) {
                        if (c.moveToFirst()) {
                            long total = c.getLong(c.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
                            long downloaded = c.getLong(c.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));

                            // The total size is skipped while it is not yet known to be positive.
                            // Example: 3,500,000 of 7,000,000 bytes gives a progress of 50.
                            if (total > 0 && mDialogHandle != null) {
                                // The multiplication is done in long arithmetic, so large files do
                                // not overflow before the division.
                                final int progress = (int) ((downloaded * 100) / total);
                                mActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (mDialogHandle != null) {
                                            mDialogHandle.setProgress(progress, "新版本正在努力更新中，请稍等（" + progress + "%）");
                                        }
                                    }
                                });
                            }
                        }

                        // The cursor is closed on every pass, so the long-running loop does not
                        // leak cursors.
                        c.close();
                    }
                }
            }
        }).start();
    }

    private interface InstallCallback {
        void apply(boolean result);
    }

    /**
     * For an app, shows an install-only dialog with cancel disabled; for a theme, unpacks only
     * when forced and then fires onComplete.
     */
    private void showDownloadedRemind() {
        Log.d(TAG, "showDownloadedRemind: " + mForceUpdate + ":" + mDownloadFile.getAbsolutePath());

        if (mType.equals("app")) {
            UpdateDialog.Builder builder = null;
            if (mDialogHandle == null) {
                builder = new UpdateDialog.Builder(mActivity);

                builder.setTitle(mTitle);
                builder.setMessage(mRemindWord);
                builder.setVersion(mVersion);

                mDialogHandle = builder.getHandle();
            }

            mDialogHandle.setProgressEnable(false);
            mDialogHandle.setCancelEnable(false);
            mDialogHandle.setConfirmButton("立即安装更新", new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    closeDialog();

                    doInstall();
                }
            });

            if (builder != null) {
                Log.d(TAG, "showDownloadedRemind: create.");
                builder.create().show();
            }
        } else {
            if (mForceUpdate) {
                if (mDialogHandle != null) {
                    mDialogHandle.setProgress(100, "正在解压缩...");
                }

                installTheme(new InstallCallback() {
                    @Override
                    public void apply(boolean result) {
                        // The install result is not inspected; the dialog either closes or shows
                        // its completed state.
                        if (noFinishRemind || mDialogHandle == null) {
                            closeDialog();
                        } else {
                            mDialogHandle.setCancelEnable(false);
                            mDialogHandle.setProgressComplete(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    closeDialog();
                                }
                            });
                        }

                        triggerEvent(EVENT_COMPLETE);
                    }
                });
            }
        }
    }

    /**
     * Routes a finished download to the package installer or to the theme unpacker.
     */
    private void doInstall() {
        if (mType.equals("app")) {
            installPackage();
        } else if (mType.equals("theme")) {
            installTheme(new InstallCallback() {
                @Override
                public void apply(boolean result) {
                    if (noFinishRemind || mDialogHandle == null) {
                        closeDialog();
                    } else {
                        if (mDialogHandle != null) {
                            mDialogHandle.setCancelEnable(false);
                            mDialogHandle.setProgressComplete(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    closeDialog();
                                }
                            });
                        }
                    }

                    // Both events are fired, and triggerEvent ignores any that were already sent.
                    triggerEvent(EVENT_READY);
                    triggerEvent(EVENT_COMPLETE);
                }
            });
        }
    }

    /**
     * Opens the system installer for the downloaded file.
     */
    private void installPackage() {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Uri contentUri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            contentUri = FileProvider.getUriForFile(mActivity, mActivity.getPackageName() + ".fileprovider", mDownloadFile);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            contentUri = Uri.fromFile(mDownloadFile);
        }
        intent.setDataAndType(contentUri, "application/vnd.android.package-archive");
        mActivity.startActivity(intent);
    }

    /**
     * Call on the UI thread, because doUpdate may show dialogs directly. If no valid offer has
     * arrived yet, nothing happens now and onSuccess starts the update later.
     */
    public void readyToUpdate() {
        Log.d(TAG, "readyToUpdate: " + mType);

        mReadyToUpdate = true;
        if (mType != null) {
            if (mType.length() > 0) {
                doUpdate();
            }
        }
    }

    /**
     * Call before the activity is destroyed so the receiver is not leaked; clearing it also stops
     * the polling thread.
     */
    public void release() {
        if (mDownloadReceiver != null) {
            mActivity.unregisterReceiver(mDownloadReceiver);
            mDownloadReceiver = null;
        }
    }

    /**
     * Runs on a new thread: clears the staging directory, unpacks the zip into it, merges it into
     * the theme directory, deletes the staging directory and the zip, then reports true on the UI
     * thread.
     */
    public void installTheme(InstallCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                File fTmp = new File(mThemePath + "_temp");
                Helper.deleteFile(fTmp);
                fTmp.mkdirs();

                ZipUtil.unpack(mDownloadFile, new File(mThemePath + "_temp"));

                Helper.mergeDir(new File(mThemePath + "_temp"), new File(mThemePath));

                Helper.deleteFile(fTmp);
                // Deleting the zip means a later doUpdate will not find it and will download it
                // again.
                Helper.deleteFile(mDownloadFile);

                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (callback != null) {
                            callback.apply(true);
                        }
                    }
                });
            }
        }).start();
    }
}
