/*
 * Hosts one WebView with a thin progress bar and a tap-to-reload error view, and serves as the
 * base that PageWebActivity builds on. onCreate configures storage, caching, autoplay and mixed
 * content, installs the page and chrome clients, and then loads the url extra if there is one.
 * Page start and page finish drive two animators that share the progress bar. File-chooser
 * requests, from the current or the legacy WebView callbacks, open an image picker with a camera
 * option. onActivityResult hands the chosen or captured image back through dealUploadMessage. On
 * pause, the last started URL is written back into the launch intent.
 */
package com.brivilio.airoomyun;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.PermissionRequest;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;

/**
 * Subclasses must call super.onCreate before touching mWebView, mProgress or mErrorView.
 */
public class SimpleWebActivity extends Activity {

    public static final String TAG = "WEB_ACTIVITY";
    protected WebView mWebView;
    protected String mName;
    protected ProgressBar mProgress;
    protected View mErrorView;
    /**
     * Both animators drive mProgress, so each start method cancels both before creating its own.
     */
    protected ValueAnimator mWaitAnimator;
    protected ValueAnimator mEndAnimator;

    /**
     * Climbs from 0 to 90 over two seconds and leaves the last ten percent for progressEnd;
     * calling it again restarts from 0.
     */
    public void progressStart() {
        // Cancelling the end animator fires its cancel listener, which hides the bar, so
        // setVisibility(VISIBLE) has to come after these cancels.
        if (mEndAnimator != null && mEndAnimator.isRunning()) {
            mEndAnimator.cancel();
        }
        if (mWaitAnimator != null && mWaitAnimator.isRunning()) {
            mWaitAnimator.cancel();
        }

        mProgress.setVisibility(View.VISIBLE);

        mWaitAnimator = ValueAnimator.ofInt(0, 90);
        mWaitAnimator.setDuration(2000);
        mWaitAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                mProgress.setProgress((Integer) valueAnimator.getAnimatedValue());
            }
        });
        mWaitAnimator.start();
    }

    public void progressEnd() {
        if (mEndAnimator != null && mEndAnimator.isRunning()) {
            mEndAnimator.cancel();
        }
        if (mWaitAnimator != null && mWaitAnimator.isRunning()) {
            mWaitAnimator.cancel();
        }
        // Finishes from wherever the wait animation stopped. For example, a page that ends at 45
        // runs 45 to 100 in 400 ms and then hides the bar.
        mEndAnimator = ValueAnimator.ofInt(mProgress.getProgress(), 100);
        mEndAnimator.setDuration(400);
        mEndAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                mProgress.setProgress((Integer) valueAnimator.getAnimatedValue());
            }
        });
        mEndAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {

            }

            @Override
            public void onAnimationEnd(Animator animator) {
                // The bar is hidden on both end and cancel, so an interrupted finish does not
                // leave it on screen.
                mProgress.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onAnimationCancel(Animator animator) {
                mProgress.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });
        mEndAnimator.start();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout must provide the web and error views; the progress bar is added in code
        // below.
        setContentView(R.layout.activity_simple_web);

        mWebView = findViewById(R.id.web);

        mName = getIntent().getStringExtra("name");

        WebSettings settings = mWebView.getSettings();

        settings.setJavaScriptEnabled(true);

        // enable the appCache
        settings.setAppCacheEnabled(true);
        settings.setDatabaseEnabled(true);
        settings.setDomStorageEnabled(true);

        // using app userAgent
        settings.setUserAgentString(getIntent().getStringExtra("user_agent"));

        // using app cache dir
        settings.setAppCachePath(getApplicationContext().getDir("cache", Context.MODE_PRIVATE).getPath());

        // set https page load http resource
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);

        // set auto play
        settings.setMediaPlaybackRequiresUserGesture(false);

        // The bar is added to the WebView's parent at full width, which requires that parent to be
        // a ViewGroup.
        mProgress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        ((ViewGroup) mWebView.getParent()).addView(mProgress, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        // The error view starts hidden, and tapping it reloads the current page.
        mErrorView = findViewById(R.id.error);
        mErrorView.setVisibility(View.INVISIBLE);
        mErrorView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mWebView.reload();
            }
        });

        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, String url) {
                Log.d(TAG, "shouldOverrideUrlLoading: " + url);
                // Returning false lets the WebView load every URL itself.
                return false;
            }

            @Override
            public void onReceivedSslError(WebView webView, SslErrorHandler sslErrorHandler,
                    SslError sslError) {
                sslErrorHandler.cancel();
            }

            @Override
            public void onPageStarted(WebView webView, String url,
                    Bitmap favicon) {
                super.onPageStarted(webView, url, favicon);
                progressStart();
                // A start for this exact blank data URL leaves the error view and mCurrentUrl
                // unchanged. Any other URL hides the error view and becomes the URL saved on
                // pause.
                if (!url.equals("data:text/html,<html><head></head><body></body></html>")) {
                    mErrorView.setVisibility(View.INVISIBLE);
                    mCurrentUrl = url;
                }
            }

            @Override
            public void onPageFinished(WebView webView, String url) {
                progressEnd();
            }

            @Override
            public void onLoadResource(WebView webView, String url) {
                super.onLoadResource(webView, url);
            }

            @Override
            public void onReceivedError(WebView webView, int errorCode, String description, String failingUrl) {
                Log.d(TAG, "onReceivedError: " + errorCode + " desc: " + description + " fail: " + failingUrl);
                super.onReceivedError(webView, errorCode, description, failingUrl);

                // The error view is shown over the page until a later page start hides it or a tap
                // reloads.
                mErrorView.setVisibility(View.VISIBLE);
            }
        });

        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView webView, int newProgress) {
                super.onProgressChanged(webView, newProgress);
            }

            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback,
                    FileChooserParams fileChooserParams) {
                // Returning true claims the request, so the stored callback must be answered later
                // through dealUploadMessage.
                mValueCallback = filePathCallback;
                SimpleWebActivity.this.openFileChooser();
                return true;
            }

            // Legacy file chooser callbacks
            public void openFileChooser(ValueCallback uploadMsg) {
                // Older WebViews call these non-overridden overloads by name, and each one funnels
                // into the single-Uri callback.
                mUploadMessage = uploadMsg;
                SimpleWebActivity.this.openFileChooser();
            }

            public void openFileChooser(ValueCallback uploadMsg, String acceptType) {
                this.openFileChooser(uploadMsg);
            }

            public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType,
                    String capture) {
                this.openFileChooser(uploadMsg);
            }

            // 设置默认图片
            @Override
            public Bitmap getDefaultVideoPoster() {
                // Returns a 10x10 ARGB bitmap as the poster drawn before video playback.
                return Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
            }

            @Override
            public void onPermissionRequest(PermissionRequest permissionRequest) {
                String[] ps = permissionRequest.getResources();
                for (String p : ps) {
                    Log.d("request permission", p);
                }
                // Grants every resource the page asks for, such as camera or microphone.
                permissionRequest.grant(permissionRequest.getResources());
            }

            @Override
            public void onPermissionRequestCanceled(PermissionRequest permissionRequest) {
                String[] ps = permissionRequest.getResources();
                for (String p : ps) {
                    Log.d("request permission", "cancel: " + p);
                }
                super.onPermissionRequestCanceled(permissionRequest);
            }
        });

        // onPause writes the last started URL into this same extra.
        String url = getIntent().getStringExtra("url");
        if (url != null) {
            mWebView.loadUrl(url);
        }
    }

    /**
     * Legacy single-Uri callback; dealUploadMessage checks it first.
     */
    protected ValueCallback<Uri> mUploadMessage;

    /**
     * Array callback from onShowFileChooser; cleared after it is answered.
     */
    protected ValueCallback<Uri[]> mValueCallback;

    protected static final int CHOOSE_IMAGE = 1;

    /**
     * A null result gives the legacy callback null and the array callback null rather than [null],
     * which ends the chooser with no file.
     */
    public void dealUploadMessage(Uri uploadData) {
        if (mUploadMessage != null) {
            mUploadMessage.onReceiveValue(uploadData);
            mUploadMessage = null;
        } else if (mValueCallback != null) {
            Uri[] results = new Uri[]{uploadData};
            if(results[0] != null) {
                mValueCallback.onReceiveValue(results);
            } else {
                mValueCallback.onReceiveValue(null);
            }
            mValueCallback = null;
        }
    }

    /**
     * Offers the image picker with camera capture as an extra choice. If launching fails, the
     * pending callback is answered with null so the page is not left waiting.
     */
    public boolean openFileChooser() {

        try {
            Intent camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

            Intent photoGET = new Intent(Intent.ACTION_GET_CONTENT);
            photoGET.addCategory(Intent.CATEGORY_OPENABLE);
            photoGET.setType("image/*");

            Intent chooser = Intent.createChooser(photoGET, "");

            chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Parcelable[]{camera});

            startActivityForResult(chooser, CHOOSE_IMAGE);
        } catch (Exception e) {
            dealUploadMessage(null);
        }

        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // A gallery pick returns a content URI in getData. A camera capture with no output URI
        // returns a thumbnail Bitmap in the "data" extra; it is written as a JPEG named with the
        // current millis plus "w.jpg" in the external cache directory and returned as a file URI.
        if (requestCode == CHOOSE_IMAGE) {
            Uri result = null;
            // A cancelled or failed pick keeps result null, yet the callback is still answered
            // below.
            if (resultCode == RESULT_OK) {
                try {
                    result = intent == null ? null : intent.getData();
                    if (result == null) {
                        Bundle extras = intent.getExtras();
                        if (extras != null) {
                            String path = getExternalCacheDir().getAbsolutePath() + File.separator
                            + System.currentTimeMillis() + "w.jpg";
                            Bitmap bm = (Bitmap) extras.get("data");
                            BufferedOutputStream bos = new BufferedOutputStream(
                                    new FileOutputStream(path, false));
                            bm.compress(Bitmap.CompressFormat.JPEG, 100, bos);
                            bos.flush();
                            bos.close();
                            result = Uri.fromFile(new File(path));
                        }
                    }
                } catch (Exception e) {
                    // A save failure is logged, and the callback is answered below without the
                    // captured image.
                    Log.e(TAG, "onActivityResult: save photo failed", e);
                }
            }
            dealUploadMessage(result);
        }
    }

    /**
     * Last URL seen starting in onPageStarted; empty until a page starts.
     */
    public String mCurrentUrl = "";

    @Override
    public void onBackPressed() {
        Log.d("webactivity", String.format("onBackPressed %b", mWebView.canGoBack()));
        if (mWebView.canGoBack()) {
            mWebView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Writes the latest started URL into the launch intent's url extra, the same extra
        // onCreate loads from.
        if (mCurrentUrl != "") {
            getIntent().putExtra("url", mCurrentUrl);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The WebView is destroyed here, after super.onDestroy.
        if (mWebView != null) {
            mWebView.destroy();
        }

    }

    protected final int mFlags = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_FULLSCREEN
            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;

    @Override
    public void onWindowFocusChanged(boolean has) {
        super.onWindowFocusChanged(has);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

}
