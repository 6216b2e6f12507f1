/*
 * Runs the full-screen web shell on top of the base web activity. It scales a 1920-pixel-wide page
 * to fit the display, extends the user agent with device and channel details, and exposes a
 * JavaScript bridge to page script. The home page loads only after every listed runtime permission
 * is granted. grantSuccess can be reached from onCreate, onResume or the permission result, but
 * its body runs once. That body builds a ThemeManager, whose homepage may replace the bundled
 * launch URL, and an Updater that reloads the home page when it reports a new version. Back
 * handling walks web history first, then needs a second press within two seconds to leave.
 */
package com.brivilio.airoomyun;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.brivilio.lib.permission.PermissionUtils;
import com.brivilio.lib.updater.ThemeManager;
import com.brivilio.lib.updater.Updater;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Relies on SimpleWebActivity.onCreate running first, because mWebView is null until the base
 * layout has been inflated.
 */
public class PageWebActivity extends SimpleWebActivity {

    /**
     * Bundled start page used when the theme gives no homepage; grantSuccess may overwrite it, and
     * loadHomePage loads whatever it holds at call time.
     */
    String mLaunchUrl = "file:///android_asset/theme/index.html";

    /**
     * Both this and mThemeManager are created in grantSuccess, so they stay null until every
     * permission is granted.
     */
    Updater mUpdater;
    ThemeManager mThemeManager;

    /**
     * Immersive full-screen flags; hideNavBar sets them on the decor view and reapplies them
     * whenever system UI visibility changes.
     */
    private final int mFlags = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            | View.SYSTEM_UI_FLAG_FULLSCREEN
            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The display size in pixels gives both the scale factor and the user agent's Size entry.
        Point point = new Point();
        getWindowManager().getDefaultDisplay().getSize(point);

        //fit the display window
        float scale = (float) point.x / 1920;
        // Pivoting at the top-left corner makes scaling shrink or grow the page toward the origin
        // instead of around its centre. For example, a 1280x720 screen gives a scale of 1280/1920,
        // about 0.667.
        mWebView.setPivotX(0);

        mWebView.setBackgroundColor(Color.BLACK);
        mWebView.setPivotY(0);
        mWebView.setScaleX(scale);
        mWebView.setScaleY(scale);

        // The view is laid out 1920 wide and tall enough to fill the screen once scaled. With a
        // scale of 0.667, 720 / 0.667 is 1080, so a 1280x720 screen shows a 1920x1080 page.
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(1920, (int) ((float) point.y / scale));
        mWebView.setLayoutParams(layoutParams);

        Log.d(TAG, "onCreate: width " + point.x);

        // 注入js接口
        mWebView.addJavascriptInterface(new JsInterface(), "pageWebBrige");
        // 允许js跳转本地资源
        mWebView.getSettings().setAllowUniversalAccessFromFileURLs(true);
        // These settings let script in pages loaded from file URLs, such as the bundled theme
        // index, read other file and remote URLs.
        mWebView.getSettings().setAllowFileAccessFromFileURLs(true);

        // 设置 userAgentString
        StringBuilder builder = new StringBuilder();
        // Appends a suffix to the WebView's default agent. The version and channel follow, and the
        // parenthesis closes it below, for example "
        // AppExtra(SDK/29;Model/…;Board/…;Manufacturer/…;Size/1280x720;Version/…;Channel/…)".
        builder.append(mWebView.getSettings().getUserAgentString())
                .append(" AppExtra(SDK/").append(Build.VERSION.SDK_INT)
                .append(";Model/").append(Build.MODEL)
                .append(";Board/").append(Build.BOARD)
                .append(";Manufacturer/").append(Build.MANUFACTURER)
                .append(";Size/" + point.x + "x" + point.y);

        // If the manifest has no metaData, the NullPointerException goes to analytics and the
        // Channel entry is left out. A missing package is ignored. In both cases the closing
        // parenthesis is still appended.
        try {
            PackageInfo pkg = getPackageManager().getPackageInfo(getApplication().getPackageName(), 0);
            if (pkg != null) {
                builder.append(";Version/").append(pkg.versionName);
                ApplicationInfo info = getPackageManager().getApplicationInfo(getApplication().getPackageName(),
                        PackageManager.GET_META_DATA);
                String channel = info.metaData.getString("UMENG_CHANNEL");
                builder.append(";Channel/").append(channel);
            }

        } catch (PackageManager.NameNotFoundException e) {
        } catch (NullPointerException e) {
            MobclickAgent.reportError(PageWebActivity.this, e);
        }

        builder.append(")");

        mWebView.getSettings().setUserAgentString(builder.toString());

        // A true result means a permission request is in flight, so the page waits for
        // onRequestPermissionsResult or onResume to call grantSuccess.
        boolean permissionDeal = initPermission();

        hideNavBar();

        if (!permissionDeal) {
            grantSuccess();
        }
    }

    /**
     * Blocking prompt shown while permissions remain denied; onResume dismisses it once the user
     * has granted everything in system settings.
     */
    AlertDialog mPermissionDialog;

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, including the first one right after onCreate, so grantSuccess
        // depends on its own guard to avoid running twice.
        if (getPermissionsToGrant().isEmpty()) {
            if (mPermissionDialog != null) {
                mPermissionDialog.dismiss();
                mPermissionDialog = null;
            }
            grantSuccess();
        }
    }

    /**
     * Guard that makes grantSuccess run its body once, whichever of its three callers reaches it
     * first.
     */
    boolean mGrantSuccessed = false;

    private void grantSuccess() {
        if (mGrantSuccessed) {
            return;
        }
        mGrantSuccessed = true;
        // ThemeManager supplies the theme path and version that the Updater checks against, plus
        // an optional homepage.
        mThemeManager = new ThemeManager(PageWebActivity.this);
        mUpdater = new Updater(PageWebActivity.this, mThemeManager.themePath, mThemeManager.themeVersion);
        // Only onComplete acts: when the updater reports a new version, the home page is loaded
        // again.
        mUpdater.setUpdaterHandle(new Updater.UpdaterHandle() {
            @Override
            public void onReady() {

            }

            @Override
            public void onComplete(boolean isNewVersion) {
                if (isNewVersion) {
                    loadHomePage();
                }
            }
        });
        // The check starts before mLaunchUrl is settled and the first load is issued. Whenever
        // onComplete fires, loadHomePage uses the value mLaunchUrl holds at that moment.
        mUpdater.checkNewVersion();

        if (mThemeManager.homepage != null) {
            mLaunchUrl = mThemeManager.homepage;
        }
        mUpdater.readyToUpdate();
        loadHomePage();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The Home key ends every activity in the task and then the process.
        if (keyCode == KeyEvent.KEYCODE_HOME) {
            finishAffinity();
            System.exit(0);
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onBackPressed() {
        // Walks web history before falling back to the two-press exit prompt.
        if (mWebView.canGoBack()) {
            mWebView.goBack();
        } else {
            backToFinish();
        }
    }

    /**
     * Zero means no exit prompt is pending; any other value is the id of the prompt currently
     * armed.
     */
    private int mMarkId = 0;
    /**
     * Hands out increasing ids so each delayed reset can tell whether it still owns the current
     * prompt.
     */
    private int mMarkPoolId = 1;

    private void backToFinish() {
        Log.d(TAG, "backToFinish: " + mMarkId);
        // A second back press while a prompt is armed finishes the whole task.
        if (mMarkId != 0) {
            finishAffinity();
            return;
        }
        // For example, the first press sets mMarkId to 2. After two seconds the timer sees
        // currentId 2 still equal to mMarkId and resets it to 0, so a later press prompts again.
        mMarkId = ++mMarkPoolId;
        final int currentId = mMarkId;
        Toast.makeText(this, "再按一次退出" + getString(R.string.app_name), Toast.LENGTH_LONG).show();
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "run:  reset");
                if (currentId == mMarkId) {
                    mMarkId = 0;
                }
            }
        }, 2000);
    }

    public void loadHomePage() {
        Log.d(TAG, "loadHomePage: " + mLaunchUrl);
        mWebView.loadUrl(mLaunchUrl);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Releasing Home also finishes the task, without the process exit done in onKeyDown.
        if (keyCode == KeyEvent.KEYCODE_HOME) {
            finishAffinity();
        }
        return super.onKeyUp(keyCode, event);
    }

    /**
     * Returns the listed permissions not yet granted; an empty list is the signal that the page
     * may start.
     */
    private ArrayList<String> getPermissionsToGrant() {
        String[] permissions = {
                Manifest.permission.RECORD_AUDIO,
                Manifest.permission.INTERNET,
                Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
        };

        ArrayList<String> needPermissions = new ArrayList<>();

        for (String item : permissions) {
            if (ContextCompat.checkSelfPermission(this, item) != PackageManager.PERMISSION_GRANTED) {
                needPermissions.add(item);
            }
        }
        return needPermissions;
    }

    static final int PERMISSIONS_REQUEST_CODE = 1234567;

    /**
     * Requests just the missing permissions. The array is sized to the list so that toArray fills
     * it in place.
     */
    private boolean initPermission() {
        ArrayList<String> needPermissions = getPermissionsToGrant();
        String[] arr = new String[needPermissions.size()];
        if (!needPermissions.isEmpty()) {
            ActivityCompat.requestPermissions(this, needPermissions.toArray(arr), PERMISSIONS_REQUEST_CODE);
            return true;
        }
        return false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Handles this activity's own request code here and passes every other code to the
        // superclass.
        if (requestCode == PERMISSIONS_REQUEST_CODE) {
            if (getPermissionsToGrant().isEmpty()) {
                grantSuccess();
            } else {
                // The prompt cannot be cancelled by back or by outside taps. Its exits are
                // granting in settings, which onResume detects, or finishing through the negative
                // button.
                mPermissionDialog = new AlertDialog.Builder(this)
                        .setTitle("温馨提示")
                        .setMessage("乐乐云班课需要相机，麦克风，存储权限才能开始上课。\n去设置中授权后继续。")
                        .setIcon(R.mipmap.ic_launcher)
                        .setCancelable(false)
                        .setPositiveButton("去授权", null)
                        .setNegativeButton("退出", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        })
                        .create();

                mPermissionDialog.setCanceledOnTouchOutside(false);

                mPermissionDialog.show();
                // The positive listener is replaced after show(), because getButton returns null
                // before the dialog is shown. Setting it directly means a tap opens permission
                // settings without closing the dialog.
                mPermissionDialog.getButton(DialogInterface.BUTTON_POSITIVE)
                        .setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Both reflection failures are only logged, so a tap may do
                                // nothing visible.
                                try {
                                    PermissionUtils.toPermissionSetting(PageWebActivity.this);
                                } catch (NoSuchFieldException e) {
                                    Log.e(TAG, "toPermissionSetting error: " + e.getStackTrace());
                                } catch (IllegalAccessException e) {
                                    Log.e(TAG, "toPermissionSetting error: " + e.getStackTrace());
                                }
                            }
                        });
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    private void hideNavBar() {
        // The immersive sticky flag needs KitKat or later; older releases keep their system bars.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            View decorView = getWindow().getDecorView();
            decorView.setSystemUiVisibility(mFlags);
            // Swiping the bars into view changes visibility, and this listener hides them again
            // straight away.
            decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
                @Override
                public void onSystemUiVisibilityChange(int visibility) {
                    getWindow().getDecorView().setSystemUiVisibility(mFlags);

                }
            });
        }
    }

    /**
     * 提供给JS调用的接口
     */
    class JsInterface {

        @android.webkit.JavascriptInterface
        public void loadUrl(final String url) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mWebView.loadUrl(url);
                }
            });
        }

        @android.webkit.JavascriptInterface
        public void replaceUrl(final String url) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // 清空历史，然后加载一个新的Url
                    mWebView.clearHistory();
                    // Clears the back history before loading the replacement URL.
                    mWebView.loadUrl(url);
                }
            });
        }

        public void finishAffinity() {
            PageWebActivity.this.finishAffinity();
        }

        /**
         * Unlike onBackPressed, this finishes the activity at once when there is no history, with
         * no exit prompt.
         */
        @android.webkit.JavascriptInterface
        public void goBack() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mWebView.canGoBack()) {
                        mWebView.goBack();
                    } else {
                        finish();
                    }
                }
            });
        }

        @android.webkit.JavascriptInterface
        public void close() {
            finish();
        }

        @android.webkit.JavascriptInterface
        public void postUrl(final String url, final String data) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The body is encoded with the platform default charset before posting.
                    mWebView.postUrl(url, data.getBytes());
                }
            });
        }

        /**
         * Mirrors the hardware back key: history first, then the two-press exit prompt.
         */
        @android.webkit.JavascriptInterface
        public void onBackPressed() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mWebView.canGoBack()) {
                        mWebView.goBack();
                    } else {
                        backToFinish();
                    }
                }
            });
        }

        // 存储数据
        @android.webkit.JavascriptInterface
        public boolean set(String key, String data) {
            // Values go in the private "global" preferences file. commit writes synchronously and
            // returns whether the write succeeded.
            SharedPreferences.Editor editor = getSharedPreferences("global", Context.MODE_PRIVATE).edit();
            editor.putString(key, data);
            return editor.commit();
        }

        // 获取数据
        @android.webkit.JavascriptInterface
        public String get(String key) {
            // A missing key returns an empty string, so script cannot tell an unset key from one
            // stored as an empty value.
            return getSharedPreferences("global", Context.MODE_PRIVATE).getString(key, "");
        }

        @android.webkit.JavascriptInterface
        public void toast(final String message) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(PageWebActivity.this, message, Toast.LENGTH_LONG).show();
                }
            });
        }

        @android.webkit.JavascriptInterface
        public void startActivity(String pkg, String cls, String extras) {
            Log.d(TAG, "startActivity: " + pkg + "---" + cls + "---" + extras);
            ComponentName componentName;
            if (pkg == null || pkg.isEmpty()) {
                // A null or empty package resolves cls inside this app; otherwise the component is
                // looked up in the named package.
                componentName = new ComponentName(PageWebActivity.this, cls);
            } else {
                componentName = new ComponentName(pkg, cls);
            }
            Intent it = new Intent();
            Bundle bundle = new Bundle();
            try {
                // extras is parsed as a JSON object. Numeric values become int extras (truncated)
                // and all others their string form. For example, {"id":3.7,"name":"a"} gives id=3
                // and name="a". A JSONException skips all extras, but the activity still starts.
                JSONObject extraJson = new JSONObject(extras);
                Iterator<String> keys = extraJson.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    String value = extraJson.optString(key, "");
                    if (extraJson.opt(key) instanceof Number) {
                        bundle.putInt(key, extraJson.optInt(key, -1));
                    } else {
                        bundle.putString(key, value);
                    }
                }
                it.putExtras(bundle);
            } catch (JSONException e) {
                Log.d(TAG, "startActivity: ");
            }
            it.setComponent(componentName);
            PageWebActivity.this.startActivity(it);
        }
    }
}
