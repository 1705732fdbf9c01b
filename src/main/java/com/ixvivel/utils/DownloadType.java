/*
 * Lists download sources, each carrying a fixed integer from 1 to 9 that getValue returns.
 */
package com.ixvivel.utils;

public enum DownloadType {
	Normal(1), Genter(2), Recommend(3), AppOffer(4), Push(5), Custom(6), Screen(7), Lock(8), Bind(9);

	private int value = 0;

	DownloadType(int value) {
		this.value = value;
	}

	public final int getValue() {
		return this.value;
	}
}
