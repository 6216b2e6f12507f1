/*
 * Configures process-wide services at application start: the shared HTTP request client takes its
 * server from a string resource, then phone analytics is initialised with automatic page
 * collection.
 */
package com.brivilio.airoomyun;

import android.app.Application;

import com.brivilio.lib.request.HttpRequest;
import com.umeng.analytics.MobclickAgent;
import com.umeng.commonsdk.UMConfigure;

public class App extends Application {

    @Override
    public void onCreate() {
        super.onCreate();

        HttpRequest.getInstance().setServer(getString(R.string.request_server));

        UMConfigure.init(this, UMConfigure.DEVICE_TYPE_PHONE, null);

        // 选用AUTO页面采集模式
        MobclickAgent.setPageCollectionMode(MobclickAgent.PageMode.AUTO);
    }
}
