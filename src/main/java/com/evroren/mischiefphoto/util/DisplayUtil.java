/*
 * Converts between density-independent pixels and screen pixels using the display's dpi over the
 * 160 dpi baseline, truncating toward zero. For example, 70 dp at 240 dpi gives 105 px.
 */
package com.evroren.mischiefphoto.util;

import android.content.Context;
import android.util.Log;

public class DisplayUtil {
	public static int dip2px(Context context, float dipValue) { 
		float densityDpi = context.getResources().getDisplayMetrics().densityDpi;
		Log.i("DisplayUtil", "densityDpi = " + densityDpi);
		return (int)(dipValue * ((float)densityDpi/160)); 
	}
	
	public static int px2dip(Context context, float pxValue) { 
		float densityDpi = context.getResources().getDisplayMetrics().densityDpi;
		// Inverse of dip2px: 105 px at 240 dpi gives 70 dp. Truncation can lose up to one unit on
		// a round trip.
		int dipValue2 = (int)((pxValue * 160) / densityDpi); 
		return dipValue2;
	} 
}
