/*
 * Wraps the map that Alipay's payV2 returns and keeps only its resultStatus and result entries.
 * Either one is null when the map lacks that key.
 */
package com.taltalor.sdk.wechat;

import java.util.Map;

/**
 *  支付宝payV2的返回结果
 */
public class AlipayResult {

	private String resultStatus;
	private String result;

	public AlipayResult(Map<String, String> rawResult) {
		resultStatus = rawResult.get("resultStatus");
		result = rawResult.get("result");
	}

	public String getResultStatus() {
		return resultStatus;
	}

	public String getResult() {
		return result;
	}
}
