/*
 * Static holder for shared settings: the preferences file name and its instance, table name
 * constants, the ad-removal cost and flags for ad and channel state. sharedPreferences stays null
 * until something assigns it, as the MyAD constructor does. The helpers persist the ad flag under
 * the "isADExist" key.
 */
package com.evroren.mischiefphoto.util;

import android.content.SharedPreferences;

/**
 * 说明：用于保存某一些特殊的共同数据
 */
public class SoftData {
	/**
	 * sharedPreferences的名称
	 */
	public static final String sharedPreferencesName="SoftData";
	/**
	 * 用于保存sharedPreferences
	 */
	public static SharedPreferences sharedPreferences;
	/**
	 * 表名
	 */
	public static final String tableNameOne="xieer";
	public static final String tableNameTwo="baoxiao";
	public static final String tableNameThree="mengmei";
	public static final String tableNameFour="dongtai";
	public static boolean isAdExist=true;
	/**
	 * 去除广告所需积分
	 */
	public static int moneyNoAd=1;
	/**
	 * 渠道是否打开
	 */
	public static boolean isChannelOpened=true;
	
	public static void saveADState(SharedPreferences sharedPreferences,boolean flag){
		SharedPreferences.Editor editor=sharedPreferences.edit();
		editor.putBoolean("isADExist", flag);
		// commit writes to disk synchronously, so the flag is stored before this method returns.
		editor.commit();
	}
	public static boolean getADState(SharedPreferences sharedPreferences){
		// When nothing has been saved yet, ads count as present (true).
		return sharedPreferences.getBoolean("isADExist", true);
	}
}
