/*
 * Holds a status code and a payload object, tied to the page it belongs to.
 */
package com.ixvivel.offers;

/**
 * 页面消息：状态码及附带的数据
 */
final class OfferMessage {
	public int code;
	public Object data;
	final OffersPage wall;

	OfferMessage(OffersPage relativeAds) {
		this.wall = relativeAds;
	}
}
