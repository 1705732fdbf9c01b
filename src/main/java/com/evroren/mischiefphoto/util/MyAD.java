/*
 * Places an ad banner inside a RelativeLayout of an Activity and offers a paid way to remove ads.
 * The constructor must run first, because it stores the Context, looks up the layout and sets
 * SoftData.sharedPreferences and the ad-free point threshold from SoftData.moneyNoAd. showAD adds
 * the banner, and getChannelState copies TheConnect's ad-display flag into SoftData. The removal
 * dialog spends SoftData.moneyNoAd points. On success it hides the layout and marks the app
 * ad-free; on failure it opens the offers screen.
 */
package com.evroren.mischiefphoto.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Html;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ixvivel.AdBannerView;
import com.ixvivel.PointHelper;
import com.ixvivel.TheConnect;
import com.ixvivel.UpdatePointsLinstener;

public class MyAD {
	
	private Context context;
	private int layoutId;
	private RelativeLayout adLayout;
	private int currentMoney;
	public MyAD(){
		
	}
	/**
	 * context must be an Activity, because it is cast to one both here and in initAd. This
	 * constructor also initialises the shared SoftData.sharedPreferences as a side effect.
	 */
	public MyAD(Context context,int layoutId){
		this.context=context;
		this.layoutId=layoutId;
		SoftData.sharedPreferences=context.getSharedPreferences(SoftData.sharedPreferencesName, Context.MODE_PRIVATE);
		adLayout=(RelativeLayout) ((Activity)context).findViewById(layoutId);
		//设置免广告费用
		TheConnect.getInstance(context).setAdFreePoints(SoftData.moneyNoAd);
	}
	
	public void initAd()
	{
		//创建一个广告信息流布局
		AdBannerView adViewLayout = new AdBannerView( (Activity) context );
		
		//设置广告信息流背景颜
		adViewLayout.setBgColor(0xFF000000);
		
		//设置广告信息流标题文字颜色
		((TextView)adViewLayout.findViewById(2)).setTextColor(0xFFFFFFFF);
		
		//设置广告信息流内容文字颜色
		((TextView)adViewLayout.findViewById(3)).setTextColor(0xFF888888);
		//设置广告信息流布局参数
		RelativeLayout.LayoutParams adViewLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		adViewLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
		// The banner fills the width and is centred vertically. Each call adds another banner, so
		// repeated showAD calls stack them.
		adLayout.addView(adViewLayout, adViewLayoutParams);
	}
	
	public boolean getChannelState(){
		// The result is also stored in SoftData.isChannelOpened so other code can read it without
		// a Context.
		SoftData.isChannelOpened=TheConnect.getInstance(context).isShowAd();
		return SoftData.isChannelOpened;
	}
	public void showAD()
	{
		initAd();
    	
	}
	private void showNOADDialog(){
		// The points lookup reports through a callback that stores the balance in currentMoney.
		PointHelper.getInstanse(context).getPoints(new UpdatePointsLinstener() {
			
			@Override
			public void getUpdatePointsFailed(String msg) {
				
			}
			
			@Override
			public void getUpdatePoints(String name, int points) {
				currentMoney=points;
				
			}
		});
		final String TITLE="温馨提示";
		// The message uses the value currentMoney holds at the moment this string is built.
		final String MESSAGE="只需要<font color='red'><b>"+SoftData.moneyNoAd+
				"积分</b></font>即可<font color='red'><b>终身去除广告</b></font>！"
					+"<br /><font color='red'><b>免费下载安装</b></font>推荐软件即可获得积分，所有推荐软件均为<font color='red'><b>免费实用</b></font>软件，请放心下载！"
					+"<br />您当前积分为： <font color='red'><b>"+currentMoney+"</b></font>";
		final String LEFT_BUTTON_TEXT="马上去广告";
		final String RIGHT_BUTTON_TEXT="免费获积分";
		final String MIDDLE_BUTTON_TEXT="取消";
		
		AlertDialog.Builder builderTwo=new AlertDialog.Builder(context).setTitle(TITLE).setMessage(Html.fromHtml(MESSAGE)) 
		.setPositiveButton(LEFT_BUTTON_TEXT, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The points are spent under the "NOAD" name. If spending fails, for example
				// through too few points, the offers screen opens instead.
				PointHelper.getInstanse(context).spendPoints("NOAD", SoftData.moneyNoAd, new UpdatePointsLinstener() {
					
					@Override
					public void getUpdatePointsFailed(String msg) {
						TheConnect.getInstance(context).showAppOffers(context, true);
						
					}
					
					@Override
					public void getUpdatePoints(String name, int ints) {
						showToast("恭喜去除广告成功",0);
						adLayout.setVisibility(View.GONE);
						// Hiding the layout removes the banner at once, and setAdFree records the
						// change with TheConnect.
						TheConnect.getInstance(context).setAdFree(true);
					}
				});
			}
		})
		.setNegativeButton(RIGHT_BUTTON_TEXT, new DialogInterface.OnClickListener() {
			 
	         @Override
	         public void onClick(DialogInterface dialog, int which) {  
	        	TheConnect.getInstance(context.getApplicationContext()).showAppOffers(context,true);
	         }
		})
		.setNeutralButton(MIDDLE_BUTTON_TEXT, new DialogInterface.OnClickListener() {
					 
			@Override
			public void onClick(DialogInterface dialog, int which) {
				
				}
		});
		AlertDialog noadDialog=builderTwo.create();
		noadDialog.show();
	}
	/**
	 * 显示Toast
	 * @param content
	 * @param type 1代表长时间 0代表短时间
	 */
	public void showToast(String content,int type)
	{
		// type is passed directly as the Toast duration, where 0 is LENGTH_SHORT and 1 is
		// LENGTH_LONG.
		Toast.makeText(context, content, type).show();
	}
}
