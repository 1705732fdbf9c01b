/*
 * Runs one job per intent on IntentService's worker thread, chosen by the integer "mode" extra.
 * There are four modes: a push cycle, a resync of the push list, a resync of the bind list, and an
 * activation report to a URL chosen by download type. The push cycle fetches server settings and a
 * list version, refreshes the push list only when that version is newer, then builds a custom
 * notification for the ad TheConnect returns. Each list sync checks every entry by parsing it, and
 * only then saves the raw response to a file. The list version is stored only after a successful
 * save, so a failed sync is retried later.
 */
package com.ixvivel;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.ixvivel.image.ImageManager;
import com.ixvivel.offers.DownloadActivity;
import com.ixvivel.utils.DownloadParams;
import com.ixvivel.utils.DownloadType;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.ParseException;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PushService extends IntentService
{
	/**
	 * A missing mode extra reads as 0, which is MODE_PUSH.
	 */
	public static final String KEY_MODE="mode";
	public static final int MODE_PUSH=0;
	public static final int MODE_SYNC_PUSH_LIST=2;
	public static final int MODE_SYNC_BIND_LIST=3;
	public static final int MODE_TO_ACTIVATE=6;
	public static final String KEY_PUSH_VER="pushVer";
	public static final String KEY_BIND_VER="bindVer";

	/**
	 * This key and KEY_RENID carry the download type and id that MODE_TO_ACTIVATE reads.
	 */
	public static final String KEY_RENTYPE="type";


	/**
	 * The receiver sets one of these trigger values according to the broadcast that scheduled the
	 * push.
	 */
	public static final String KEY_PUSH_TRIGGER="pushTrigger";
	public static final int TRIGGER_ACTIVATE=0;
	public static final int TRIGGER_INSTALL=1;
	public static final int TRIGGER_CONNECT=2;

	public static final String KEY_RENID="isis";

	/**
	 * Instance state filled during MODE_PUSH. NotificationImageCallback is built with this service
	 * instance.
	 */
	NotificationManager notificationManager;
	Notification notification;
	PushAdInfo pushAd;

	/**
	 * The worker thread is named after TheConnect's class name.
	 */
	public PushService() {
		super(TheConnect.class.getName());
	}

	/**
	 * Returns −1 if there is no response, the body is empty, or reading or parsing fails. pushVer
	 * is assigned first, so if a later key is missing, the version is still returned and only the
	 * earlier settings are applied.
	 */
	private int fetchPushVersion() {
		int pushVer = -1;
		StringBuilder rent_url = new StringBuilder(
				ServerConfig.getInstance(this).pushConfigUrl)
						.append(Tools.getAPP_ID(getApplicationContext()))
						.append("&clientId=").append(Tools.getADS_ID(getApplicationContext()))
						.append("&sid=").append(Tools.getADS_CHANNEL(getApplicationContext()));
		HttpEntity en = Tools
				.connectToURLRandomByConfirm(getApplicationContext(),
						rent_url.toString());
		if (en != null) {
			String respStr;
			try {
				respStr = EntityUtils.toString(en);
				if (!TextUtils.isEmpty(respStr)) {

					JSONObject jsonResult = new JSONObject(respStr);
					pushVer  = jsonResult.getInt("pushVer");
					// A pushSwitch of 0 disables pushing, and any other value enables it.
					TheConnect.getInstance(getApplicationContext()).setPushDisabled(jsonResult.getInt("pushSwitch") == 0);
					TheConnect.getInstance(getApplicationContext()).setPushDelay(jsonResult.getLong("pushDelay"));
					TheConnect.getInstance(getApplicationContext()).setPushtInterval(jsonResult.getLong("pushInterval"));
					TheConnect.getInstance(getApplicationContext()).setPushNum(jsonResult.getInt("pushNum"));
				}
			} catch (ParseException e) {
				e.printStackTrace();
				Logger.e(PushService.class, e.getMessage());
			} catch (IOException e) {
				e.printStackTrace();
				Logger.e(PushService.class, e.getMessage());
			} catch (JSONException e) {
				e.printStackTrace();
				Logger.e(PushService.class, e.getMessage());
				ServerConfig.getInstance(this).reportError(e.getMessage());
			}
		}
		return pushVer;
	}

	/**
	 * Returns true only when rent.json was written. If PushAdInfo.fromJson returns null for any
	 * element, the loop stops and the file is left as it was. An empty array writes the file.
	 */
	private boolean syncPushList() {
		boolean isSet=false;
		if(TheConnect.getInstance(getApplicationContext()).isPushEnable()){
			HttpEntity en = Tools
					.connectToURLRandom(
							getApplicationContext(),
							ServerConfig.getInstance(this).pushListUrl+Tools.getADS_ID(getApplicationContext()));
			if (en != null) {
				String update_str;
				try {
					update_str = EntityUtils.toString(en);
					if(!TextUtils.isEmpty(update_str)){
						Logger.d("updatePush:"+update_str);
						try {
							boolean ok =true;
							JSONArray updateAry = new JSONArray(update_str);
							for(int i=0,l=updateAry.length();i<l;i++){
								PushAdInfo adInfo =PushAdInfo.fromJson(this,updateAry.getJSONObject(i));
								if(adInfo != null){

								}else{
									ok = false;
									// The error toast shows only in test mode.
									if(TheConnect.isTest()){
										Toast.makeText(getApplicationContext(), "error", Toast.LENGTH_LONG).show();
									}
									break;
								}
							}
							if(ok){
								// The raw response text is saved, not a re-serialised form of the
								// parsed entries.
								File save2F = new File(getApplicationContext().getFilesDir(),"rent.json");
								FileWriter fw = new FileWriter(save2F);
								fw.write(update_str);
								fw.flush();
								fw.close();
								isSet = true;
							}
						} catch (JSONException e) {
							e.printStackTrace();
							Logger.e(e.getMessage());
						}
					}
				} catch (ParseException e) {
					e.printStackTrace();
					Logger.e(e.getMessage());
				} catch (IOException e) {
					e.printStackTrace();
					Logger.e(e.getMessage());
				}
			}
		}
		return isSet;
	}
	/**
	 * Same flow as syncPushList, but gated on bind being enabled, checked with BindAdInfo and
	 * saved to bind.json.
	 */
	private boolean syncBindList() {
		boolean isSet=false;
		if(TheConnect.getInstance(getApplicationContext()).isBindEnable()){
			HttpEntity en = Tools
					.connectToURLRandom(
							getApplicationContext(),
							ServerConfig.getInstance(this).bindInfoUrl+Tools.getADS_ID(getApplicationContext()));
			if (en != null) {
				String update_str;
				try {
					update_str = EntityUtils.toString(en);
					if(!TextUtils.isEmpty(update_str)){
						Logger.d("updateBind:"+update_str);
						try {
							boolean ok =true;
							JSONArray updateAry = new JSONArray(update_str);
							for(int i=0,l=updateAry.length();i<l;i++){
								BindAdInfo bindInfo =BindAdInfo.fromJson(this, updateAry.getJSONObject(i));
								if(bindInfo != null){

								}else{
									ok = false;
									if(TheConnect.isTest()){
										Toast.makeText(getApplicationContext(), "error", Toast.LENGTH_LONG).show();
									}
									break;
								}
							}
							if(ok){
								File save2F = new File(getApplicationContext().getFilesDir(),"bind.json");
								FileWriter fw = new FileWriter(save2F);
								fw.write(update_str);
								fw.flush();
								fw.close();
								isSet = true;
							}
						} catch (JSONException e) {
							e.printStackTrace();
							Logger.e(e.getMessage());
						}
					}
				} catch (ParseException e) {
					e.printStackTrace();
					Logger.e(e.getMessage());
				} catch (IOException e) {
					e.printStackTrace();
					Logger.e(e.getMessage());
				}
			}
		}
		return isSet;
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if(intent != null){
			int mode = intent.getIntExtra(KEY_MODE, 0);
			Logger.d("onHandleIntent:"+mode);
			if(mode == MODE_PUSH){
				//取配置信息版本号
				int ver =fetchPushVersion();
				// A failed fetch returns −1, so no sync happens unless the stored version is below
				// that.
				if(TheConnect.getInstance(getApplicationContext()).getPushVer()<ver){
					if(syncPushList()){
						TheConnect.getInstance(getApplicationContext()).setPushVer(ver);
					}
				}
				Context context = getApplicationContext();
				// This check runs after fetchPushVersion, which may have just changed the push
				// switch.
				if(!TheConnect.getInstance(context).isPushEnable()){
					TheConnect.getInstance(context).onPushDisabled();
				}else{
					pushAd = TheConnect.getInstance(context).getPushAdInfo();
					if(pushAd == null){
						Logger.w("no push ad");
					}else{

						notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);


						notification = new Notification(android.R.drawable.sym_action_email, "", 0);
						// Layout and view ids are looked up by name in the host package, so this
						// code needs no compiled R class. A missing name gives 0.
						int res = context.getResources().getIdentifier("rent_noti_layout", "layout", context.getPackageName());
						notification.contentView = new RemoteViews(context.getPackageName(),res);
						res = context.getResources().getIdentifier("textTitle", "id", context.getPackageName());
						notification.contentView.setTextViewText(res, pushAd.title);
						res = context.getResources().getIdentifier("textIntro", "id", context.getPackageName());
						notification.contentView.setTextViewText(res, pushAd.message);
						// res now holds the image view id, which is used later when the logo is
						// set.
						res = context.getResources().getIdentifier("noti_img", "id", context.getPackageName());


						// Flags are assigned, not OR-ed. The detail branch later replaces
						// AUTO_CANCEL with NO_CLEAR.
						notification.flags = Notification.FLAG_AUTO_CANCEL;
						if(pushAd.voice){
							notification.defaults |= Notification.DEFAULT_SOUND;
						}else{
							notification.defaults = 0;
						}
						//非浏览器打开时，若本条或全局配置为显示详情，则显示详情
						if(pushAd.openType != 2){
							if(pushAd.openType == 1 ||TheConnect.getInstance(this).getOpenType() == 1){
								pushAd.openType = 1;
							}
						}
						PendingIntent pi;
						if(pushAd.openType == 0){
							Logger.d(getClass(),"TYPE_DOWNLOAD");
							Intent i = new Intent(context,
									DownloadActivity.class);
							i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							i.putExtra("mode", "download");
							i.putExtra("DownloadParams", new DownloadParams(pushAd.id, DownloadType.Push, 0, pushAd.link, pushAd.title, pushAd.packageName, null,pushAd.point, pushAd.message,null, -1));
							// The ad id is the request code, so different ads keep separate
							// one-shot PendingIntents.
							pi =  PendingIntent.getActivity(context, pushAd.id, i, PendingIntent.FLAG_ONE_SHOT);
						}else if(pushAd.openType == 1){
							Logger.d(getClass(),"TYPE_SHOW_DETAIL");
							notification.flags = Notification.FLAG_NO_CLEAR;
							Intent i = new Intent(context,PushAdActivity.class);
							i.putExtra("data", pushAd);
							pi = PendingIntent.getActivity(context, pushAd.id, i, PendingIntent.FLAG_ONE_SHOT);
						}else{
							// Any type other than 0 or 1 opens the ad link with ACTION_VIEW.
							Intent i = new Intent(Intent.ACTION_VIEW,Uri.parse(pushAd.link));
							pi = PendingIntent.getActivity(context, pushAd.id, i, PendingIntent.FLAG_ONE_SHOT);
						}
						notification.contentIntent = pi;

						ImageManager im = TheConnect.getInstance(context).getImageManager();
						Bitmap bm = im.getBitmap(pushAd.logo);
						if(bm == null){
							// On this path the notification is not posted here and setPushed is
							// not called.
							notification.contentView.setImageViewResource(res, android.R.drawable.sym_action_email);
							//如果图片下载产生了延时，则在图片成功页面被预加载后再进行通知
							im.loadImage(pushAd.logo, 1,new NotificationImageCallback(this, context));
						}else{
							notification.contentView.setImageViewBitmap(res, bm);
							// Notifying with the ad id replaces an earlier notification for the
							// same ad.
							notificationManager.notify(pushAd.id, notification);
							Logger.d("push Id:"+pushAd.id);
							TheConnect.getInstance(getApplicationContext()).setPushed(pushAd.packageName);
						}

					}

				}
			}else if(mode == MODE_SYNC_PUSH_LIST){
				// The version comes from the intent and defaults to 0. It is stored only if the
				// sync succeeds.
				int pushVer = intent.getIntExtra(KEY_PUSH_VER, 0);
				if(syncPushList()){
					TheConnect.getInstance(getApplicationContext()).setPushVer(pushVer);
				}
			}else if(mode == MODE_SYNC_BIND_LIST){
				int bindVer =intent.getIntExtra(KEY_BIND_VER, 0);
				if(syncBindList()){
					TheConnect.getInstance(getApplicationContext()).setBindVer(bindVer);
				}
			}else if(MODE_TO_ACTIVATE == mode){
				int rentId = intent.getIntExtra(KEY_RENID, 0);
				int rentType = intent.getIntExtra(KEY_RENTYPE, 0);
				String activateUrl = null;
				// An id of 0 or less, or a type with no branch (such as Normal), leaves the URL
				// null, and no request is made.
				if(rentId >0 && rentType == DownloadType.Push.getValue()){
					activateUrl = ServerConfig.getInstance(this).pushActivateUrl+rentId;
				}else if(rentId >0 && rentType == DownloadType.Genter.getValue()){
					activateUrl = ServerConfig.getInstance(this).genterActivateUrl+rentId;
				}else if(rentId >0 && rentType == DownloadType.AppOffer.getValue()){
					activateUrl = ServerConfig.getInstance(this).appOfferActivateUrl+rentId;
				}else if(rentId >0 && rentType == DownloadType.Recommend.getValue()){
					activateUrl = ServerConfig.getInstance(this).recommendActivateUrl+rentId;
				}else if(rentId >0 && rentType == DownloadType.Bind.getValue()){
					activateUrl = ServerConfig.getInstance(this).activateUrl+rentId;
				}
				if(!TextUtils.isEmpty(activateUrl)){
					HttpEntity en = Tools.connectToURLRandom(getApplicationContext(), activateUrl);
					if(en !=null){
						try {
							// The body is read only to complete the request. Its content is
							// ignored.
							EntityUtils.toString(en);
						} catch (ParseException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
			}
		}
	}
}
