/*
 * Holds one PayHandler for the whole app: setHandler stores it and getPayHandler returns it. It is
 * null until the first set, and a later set replaces it.
 */
package com.taltalor.sdk.wechat;

import android.app.Application;

/**
 *  插件的Application: 保存MainActivity的PayHandler, 供微信回调页面使用
 */
public class SGApp extends Application {

	private MainActivity.PayHandler payHandler;

	public void setHandler(MainActivity.PayHandler handler) {
		payHandler = handler;
	}

	public MainActivity.PayHandler getPayHandler() {
		return payHandler;
	}
}
