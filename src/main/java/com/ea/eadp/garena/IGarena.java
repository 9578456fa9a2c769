/*
 * Declares the calls an implementation must supply for setup and cleanup, token login and guest
 * binding, event logging, web views, and an item catalog. openWebViewWithUrl returns an int and
 * the other web-view calls take an int id. The catalog getters and purchaseSku take an int item
 * index, and getNumCatalogItems returns an int count.
 */
package com.ea.eadp.garena;

public interface IGarena
{
	public abstract void init();
	public abstract void cleanup();
	/**
	 * userData is an opaque long passed along with the request; nothing here says what it holds.
	 */
	public abstract void login(String authToken, long userData, boolean bPlatformLogin);
	public abstract void logout();
	public abstract String getToken();
	public abstract String getOpenID();
	public abstract void resetGuestAfterBinding(boolean bSuccess);
	public abstract void getGuestBindingToken(String openID, long userData);
	public abstract String getAppsFlyerID();
	public abstract void logEvent(int eventValueToSum, String strEventName, String strEventValues);
	public abstract int openWebViewWithUrl(String strUrl, String strTitle);
	public abstract void closeWebView(int webViewId);
	public abstract void hideWebView(int webViewId);
	public abstract void showWebView(int webViewId);
	public abstract boolean isWebViewShowing(int webViewId);
	public abstract void runJavascriptOnWebView(int webViewId, String strJavascript);
	public abstract int getNumCatalogItems();
	public abstract void refreshCatalog(long userdata);
	public abstract String getItemName(int itemIndex);
	public abstract String getItemSku(int itemIndex);
	/**
	 * Price is passed as a String here, while getItemPrice returns a float.
	 */
	public abstract void purchaseSku(int itemIndex, String price, long userdata);
	public abstract float getItemPrice(int itemIndex);
	public abstract String getItemPriceWithCurrency(int itemIndex);
	public abstract String getItemDescription(int itemIndex);
}
