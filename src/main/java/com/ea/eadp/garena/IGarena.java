/*
 * Declares the calls an implementation must supply for setup and cleanup, token login and guest
 * binding, event logging, web views, and an item catalog. openWebViewWithUrl returns an int and
 * the other web-view calls take an int id. The catalog getters take an int item index,
 * purchaseSku takes a server id and a SKU, and getNumCatalogItems returns an int count.
 */
package com.ea.eadp.garena;

public interface IGarena
{
	public abstract void init();
	public abstract void cleanup();
	/**
	 * callbackPtrHolder is an opaque long passed along with the request and handed back with the
	 * result.
	 */
	public abstract void login(String platform, long callbackPtrHolder, boolean isAutomationLogin);
	public abstract void logout();
	public abstract String getToken();
	public abstract String getOpenID();
	public abstract void resetGuestAfterBinding(boolean isSuccess);
	public abstract void getGuestBindingToken(String platform, long callbackPtrHolder);
	public abstract String getAppsFlyerID();
	public abstract void logEvent(int eventType, String eventName, String eventParamsJsonString);
	public abstract int openWebViewWithUrl(String url, String jsInterfaceName);
	public abstract void closeWebView(int webViewId);
	public abstract void hideWebView(int webViewId);
	public abstract void showWebView(int webViewId);
	public abstract boolean isWebViewShowing(int webViewId);
	public abstract void runJavascriptOnWebView(int webViewId, String javascript);
	public abstract int getNumCatalogItems();
	public abstract void refreshCatalog(long callbackPtrHolder);
	public abstract String getItemName(int itemIndex);
	public abstract String getItemSku(int itemIndex);
	/**
	 * The SKU is an item id as getItemSku returns it, not a catalog index.
	 */
	public abstract void purchaseSku(int serverId, String sku, long callbackPtrHolder);
	public abstract float getItemPrice(int itemIndex);
	public abstract String getItemPriceWithCurrency(int itemIndex);
	public abstract String getItemDescription(int itemIndex);
}
