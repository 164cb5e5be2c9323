/*
 * Runs OrderPrint.getGoodOrder on a background thread after copying its constructor's
 * getGoodListUrl, xAccessToken and ticketsHead into static fields of HttpUtil and BlueToothUtils.
 */
package com.dalvovel.shop.bluetooth;

import com.dalvovel.shop.util.HttpUtil;

public class GetGoodListThread extends Thread {
	private String getGoodListUrl;
	private String xAccessToken;
	private String ticketsHead;
	
	public GetGoodListThread(String getGoodListUrl,String xAccessToken,String ticketsHead) {
		this.getGoodListUrl=getGoodListUrl;
		this.xAccessToken=xAccessToken;
		this.ticketsHead=ticketsHead;
	}
	
	@Override
	public void run() {
		try {
			// These shared static fields are set before the call, so another thread doing the same
			// can overwrite them.
			HttpUtil.getOrdersUrl=getGoodListUrl;
			HttpUtil.xAccessToken=xAccessToken;
			BlueToothUtils.ticketsHead=ticketsHead;
			OrderPrint.getGoodOrder();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
}
