/*
 * Handles three kinds of broadcast: a tip action this receiver schedules itself, app installs and
 * removals, and any other action, such as a connectivity change, that reaches the push step. On
 * install it marks the package as installed, reads and resets the tracking values stored under the
 * package name in the "Config" preferences, and, if the stored timestamp is under two minutes old,
 * launches the app, asks PushService to report activation and awards points. Every broadcast other
 * than the tip then checks the push interval and may set an alarm that starts PushService.
 */
package com.ixvivel;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningTaskInfo;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.text.TextUtils;
import android.view.WindowManager;
import android.widget.Toast;

import com.ixvivel.utils.DownloadType;

import java.io.File;
import java.sql.Date;
import java.util.List;

public class PackageEventReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Logger.d(PackageEventReceiver.class,"onReceive:"+intent.getAction());
		// This action comes from the alarm set further down, one minute after a rewarded install.
		// The toast only shows if that app is in front by then.
		if("android.ad.ACTION_SHOW_TIP".equals(intent.getAction())){
			String pkgName = intent.getStringExtra("pkgName");
			String value = intent.getStringExtra("tips");
			ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
			// If the list comes back empty, the loop does nothing and no toast appears.
			List<RunningTaskInfo> tasks = am.getRunningTasks(1); // 获取正在运行的任务,1表示只获取一个最近正在运行的任务
			for (RunningTaskInfo task : tasks) {
				if (task.topActivity.getPackageName().equals(pkgName)) {
					Toast.makeText(context,value,Toast.LENGTH_LONG).show();
				}
			}
		}else{
			//有新程序安装时
			if(intent.getAction().equals(
					Intent.ACTION_PACKAGE_ADDED)){
				// The installed-app list lives in a preferences file named after the host package,
				// with the new package name as a key set to true.
				SharedPreferences pres = context.getSharedPreferences("applist_"+context.getPackageName(), Context.MODE_PRIVATE);

				// For package broadcasts the data URI is "package:<name>", so the scheme-specific
				// part is the package name.
				String packageName = intent.getData().getEncodedSchemeSpecificPart();
				Editor editor2 = pres.edit();
				editor2.putBoolean(packageName, true);
				editor2.commit();

				SharedPreferences config = context.getSharedPreferences("Config", Context.MODE_PRIVATE);
				// Each tracking value is keyed by package name plus a suffix. The defaults (id 0,
				// timestamp 0, points 0) mean the install was not started by this code.
				int rentId = config.getInt(packageName+"_id", 0);
				int rentType = config.getInt(packageName+"_type", DownloadType.Normal.getValue());
				long key_t = config.getLong(packageName+"_t", 0);
				int points = config.getInt(packageName+"_p", 0);
				int notiId = config.getInt(packageName+"_n", 0);
				String apkName = config.getString(packageName+"_f", packageName+".apk");
				String msg = config.getString(packageName+"_m", "");
				String memo = config.getString(packageName+"_memo", "");
				int apkType = config.getInt(packageName+"_apkType", -1);
				// The consumed values are cleared so a later reinstall is not counted again.
				// Message, memo and apkType are written back unchanged.
				Editor editor = config.edit();
				editor.putInt(packageName+"_id", 0);
				editor.putInt(packageName+"_type", 0);
				editor.putLong(packageName+"_t", 0);
				editor.putInt(packageName+"_p", 0);
				editor.putInt(packageName+"_n", 0);				
				editor.putString(packageName+"_f", packageName+".apk");
				editor.putString(packageName+"_m", msg);
				editor.putString(packageName+"_memo", memo);
				editor.putInt(packageName+"_apkType",apkType);
				editor.commit();

				// Example: key_t = now − 90 000 gives dur_t = 90 000, which is under 120 000, so
				// it counts. key_t = 0 gives a huge value, and a future key_t gives a negative
				// one; both become −1.
				long now_t = System.currentTimeMillis();
				long dur_t = now_t - key_t;
				//该安装是否是程序通知引起
				if(!(dur_t > 0 && dur_t < 2 * 60 * 1000)){
					dur_t =  -1;
				}

				if(dur_t > 0){
					Tools.startActivitySafe(context, packageName);
					// Activation is reported only for a known id and a download type other than
					// Normal.
					if(rentId > 0 && rentType != DownloadType.Normal.getValue()){
						Intent activate_intent = new Intent(context, PushService.class);
						activate_intent.putExtra(PushService.KEY_MODE, PushService.MODE_TO_ACTIVATE);
						activate_intent.putExtra(PushService.KEY_RENID, rentId);
						activate_intent.putExtra(PushService.KEY_RENTYPE, rentType);
						context.startService(activate_intent);

					}
					if(points > 0){
						//通知服务器记录
						AppInfo appinfo = new AppInfo();
						appinfo.packageName= packageName;
						appinfo.date = new Date(System.currentTimeMillis());
						appinfo.updateDate = new Date(System.currentTimeMillis());
						appinfo.sign= 0;
						appinfo.memo = memo;
						appinfo.apkType = apkType;
						// The install is recorded with sign 0, the stored memo and the stored
						// apkType.
						TheConnect.getInstance(context).getAdManager(context).upsertSign(appinfo);
						if(TextUtils.isEmpty(msg)){
							Toast toast=Toast.makeText(context, "获得"+points+"积分", Toast.LENGTH_SHORT);
							toast.show();
						}else{
							AlertDialog.Builder dialog = new AlertDialog.Builder(context);

							String desc = "";
							if(!TextUtils.isEmpty(msg)){
								// A message containing "注册" (register) selects the
								// register-and-try text. Any other message gets the free-trial
								// text.
								if(msg.contains("注册")){
									desc = "注册并体验3分钟即可获得积分，隔天签到还额外送积分哦，期间请勿卸载";
								}else{
									desc = "免费体验3分钟即可获得积分，隔天签到还额外送积分哦，期间请勿卸载";
								}
							}

							dialog.setMessage(desc);
							dialog.setPositiveButton("确定", null);
							AlertDialog ad = dialog.create();
							// Without an activity, a receiver context can only show a dialog as a
							// system alert window. This needs the overlay permission.
							ad.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);  
							ad.show();
							AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

							Intent t_i = new Intent("android.ad.ACTION_SHOW_TIP");
							t_i.putExtra("pkgName", packageName);
							t_i.putExtra("tips", "获得"+points+"积分");
							// The action, request code 0 and FLAG_CANCEL_CURRENT stay the same
							// each time, so a newer install replaces any tip still pending.
							PendingIntent pi = PendingIntent.getBroadcast(context, 0,
									t_i,
									PendingIntent.FLAG_CANCEL_CURRENT);

							// RTC fires one minute after the install but does not wake a sleeping
							// device.
							am.set(AlarmManager.RTC, now_t+1*60*1000, pi);
						}
						PointHelper.getInstanse(context).awardPoints("appOffer", points, null);
					}
					// The cached APK is deleted only when external storage is not mounted.
					if(!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
						File file=new File(context.getCacheDir(),apkName);
						file.delete();
					}
				}
				// The download notification is cancelled on every install, even outside the
				// two-minute window. It uses id 0 when none was stored.
				NotificationManager noti_m = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
				noti_m.cancel(notiId);
			}else if(Intent.ACTION_PACKAGE_REMOVED.equals(intent.getAction())){
				// An app update sends REMOVED with EXTRA_REPLACING set to true, so the sign record
				// is kept.
				boolean replace = intent.getBooleanExtra(Intent.EXTRA_REPLACING, false);
				if (!replace) {
					String packageName = intent.getData().getEncodedSchemeSpecificPart();
					TheConnect.getInstance(context).getAdManager(context).deleteSign(packageName);
				}
			}
			long now_time_mm = System.currentTimeMillis();


			// Example: interval 3 600 000, last push 4 000 000 ms ago. Since 4 000 000 ≥ 3 600
			// 000, a push is scheduled.
			long elapsed_time = now_time_mm - TheConnect.getInstance(context).lastPushTime();
			long pushtInterval = TheConnect.getInstance(context).getPushInterval();
			long pushDelay =TheConnect.getInstance(context).getPushDelay();

			Logger.d("push trigger:"+intent.getAction() +" "+now_time_mm+" "+pushtInterval+ " "+pushDelay);
			if(elapsed_time >=pushtInterval){
				// The time is stored before the alarm fires, so a burst of broadcasts inside the
				// interval schedules only one push.
				TheConnect.getInstance(context).setLastPushTime(now_time_mm);
				AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
				Intent i = new Intent(context, PushService.class);
				i.putExtra(PushService.KEY_MODE,PushService.MODE_PUSH );

				// Removals and any other action keep the activate trigger.
				int trigger =PushService.TRIGGER_ACTIVATE ;
				if(Intent.ACTION_PACKAGE_ADDED.equals(intent.getAction())){
					//安装程序触发
					trigger =PushService.TRIGGER_INSTALL ;
				}else if(ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())){
					//联网触发
					trigger =PushService.TRIGGER_CONNECT ;
				}
				i.putExtra(PushService.KEY_PUSH_TRIGGER, trigger);
				// Request code 0 with FLAG_CANCEL_CURRENT means a newer push alarm replaces one
				// still pending.
				PendingIntent pi = PendingIntent.getService(context, 0, i, PendingIntent.FLAG_CANCEL_CURRENT);

				am.set(AlarmManager.RTC, now_time_mm +pushDelay, pi);
			}
		}
	}




}
