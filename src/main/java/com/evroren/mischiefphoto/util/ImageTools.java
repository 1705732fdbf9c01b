/*
 * Static helpers for network checks, HTTP downloads, file moving, MD5 keys and bitmap decoding.
 * Downloads run from downloadFile through connectToURL, which picks a direct request or a
 * WAP-proxied one, and then through moveTo. Connectivity checks inside connectToURL go to Tools,
 * not to this class's own isConnect and isCmwap. Errors are mostly caught and printed, so callers
 * learn of failure only through a null or false result.
 */
package com.evroren.mischiefphoto.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Proxy;
import android.net.wifi.WifiManager;
import android.text.TextUtils;

import com.ixvivel.Logger;
import com.ixvivel.Tools;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class ImageTools {
	private ImageTools()
	{}
	/**
	 * 将毫秒数转换为时间格式
	 */
	public static String timeFormat(long time)
	{
		// Milliseconds become whole seconds before splitting, so any remainder under a second is
		// dropped. For example, 3725000 gives 3725 s, which is hour 1, minute 2 and second 5, or
		// "01:02:05".
		int totalSeconds=(int) time/1000;
		int second=totalSeconds%60;
		int minute=totalSeconds/60%60;
		// Hours are not wrapped at 24, so a long duration simply shows a larger hour field.
		int hour=totalSeconds/3600;
		return String.format("%02d:%02d:%02d", hour,minute,second);
	}
	/**
	 * 获取广告id
	 */
	public static String getADS_ID(Context context) {
		// Stays null when context is null or when the lookup or metaData access throws.
		String ads_id=null;
		try {
			if(context!=null){
				ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(),PackageManager.GET_META_DATA);
				// Bundle.getInt returns 0 for a missing key, so an absent entry yields "0" rather
				// than null.
				int ads_result_id = ai.metaData.getInt("ADS_ID"); 
				ads_id=String.valueOf(ads_result_id);
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
		return ads_id;
	}
	/**
	 * 判断WAP代理
	 */
	public static boolean isCmwap(Context context) 
	{
		boolean isnetwap = false;
		ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
		if (networkInfo != null)
		{
			String netName = networkInfo.getTypeName();
			// Only an active MOBILE network with a non-empty system default proxy host counts as
			// WAP, so Wi-Fi and every other type return false.
			if (!netName.equalsIgnoreCase("WIFI"))
			{
				if (netName.equalsIgnoreCase("MOBILE"))
				{
					String proxy = Proxy.getDefaultHost();
					if (!TextUtils.isEmpty(proxy))
					{

						isnetwap = true;
					}
				}
			}
		}
		return isnetwap;
	}
	/**
	 * 判断网络是否链接
	 */
	public static boolean isConnect(Context context)
	{
		boolean isConnect = false;
		ConnectivityManager connectivity = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connectivity != null)
		{
			// 判断2G,3G 是否连接
			NetworkInfo mobileNetworkInfo = connectivity
					.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
			// Mobile is checked first and Wi-Fi only when mobile is not CONNECTED, so any other
			// network type is never reported as connected.
			if (mobileNetworkInfo != null && mobileNetworkInfo.getState() == NetworkInfo.State.CONNECTED)
			{
				isConnect = true;
			}
			else
			{
				// 判断wifi是否连接
				NetworkInfo wfiNetworkInfo = connectivity
						.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
				if (wfiNetworkInfo != null && wfiNetworkInfo.getState() == NetworkInfo.State.CONNECTED)
				{
					isConnect = true;
				}
			}
		}
		return isConnect;
	}
	/**
	 * 判断wifi是否开启
	 */
	public static boolean isWifiEnabled(Context context)
	{
		WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		// This reports whether the Wi-Fi radio is switched on, not whether it is connected.
		return wm.isWifiEnabled();
	} 
	/**
	 * 下载文件
	 */
	public static boolean downloadFile(Context context, String strURL, File toPath, String fileName)
	{
		FileOutputStream fos = null;
		boolean fosFlag = false;
		InputStream is = null;
		boolean isFlag = false;
		// Spaces are escaped before the request because a raw space would make the URL invalid for
		// HttpGet.
		strURL = strURL.replace(" ", "%20");
		try
		{
			HttpEntity entity = connectToURL(context,strURL);
			// A zero content length is treated as failure, while an unknown length (negative) is
			// still downloaded.
			if (entity != null && entity.getContentLength() != 0)
			{
				if (!toPath.exists())
				{
					toPath.mkdirs();
				}
				// The body is written to "<fileName>.tmp" first and copied to the final name only
				// after the whole stream is read.
				fos = new FileOutputStream(new File(toPath, fileName + ".tmp"));
				fosFlag = true;
				is = entity.getContent();
				isFlag = true;
				byte[] buff = new byte[1024];
				int r = 0;
				while ((r = is.read(buff)) != -1)
				{
					fos.write(buff, 0, r);
				}
				fos.flush();
				// moveTo copies the temp file onto the final name and deletes the temp file, and
				// its result becomes this method's result.
				return moveTo(new File(toPath, fileName), new File(toPath, fileName + ".tmp"));
			}
			else
			{
				return false;
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return false;
		}
		finally
		{
			// The temp file is deleted on every exit path, so a failed or partial download leaves
			// no .tmp behind.
			File f = new File(toPath, fileName + ".tmp");
			f.delete();
			try
			{
				// The flags record which streams were actually opened, so close is attempted only
				// on those.
				if (fosFlag)
					fos.close();
				if (isFlag)
					is.close();
			}
			catch (IOException e)
			{}
		}
	}
	/**
	 * 链接URL的方法
	 */
	public static HttpEntity connectToURL(Context context, String strURL)
	{
		// With no network this returns null at once and sends no request.
		if (!Tools.isConnect(context))
		{
			Logger.w("no net");
			return null;
		}
		if (!Tools.isCmwap(context))
		{
			try {

				strURL = strURL.replaceAll(" ", "%20");

				// Direct path: 15 s connect timeout and 30 s read timeout, and the entity is
				// returned only for status 200.
				HttpGet get = new HttpGet(strURL);
				
				HttpParams httpParams = new BasicHttpParams();
				// connect timeout
				HttpConnectionParams.setConnectionTimeout(httpParams, 15000);
				// read timeout

				HttpConnectionParams.setSoTimeout(httpParams, 30000);

				HttpClient httpClient = new DefaultHttpClient(httpParams);
				HttpResponse response = httpClient.execute(get);
				if (response.getStatusLine().getStatusCode() == 200)
				{
					return response.getEntity();
				}
				else
				{
					return null;
				}
			} catch (Exception e) {
				e.printStackTrace();
				// After a caught exception control falls through to the final return null.
				Logger.e(Tools.class, e.getMessage());
			}
			
			
		}
		else
		{

			try
			{
				// first request through the wap proxy, only timed
				long t=System.currentTimeMillis();
				
				// WAP path: a first request is sent through the proxy to this fixed URL, and its
				// response is never read; only the elapsed time is logged.
				String temprequestURL="http://client.example/";
				
				URL urlThree = new URL(temprequestURL);
		
				HttpHost httpHostThree = new HttpHost("10.0.0.172", 80,"http");
				// The real host and port go into a separate HttpHost, while the request line keeps
				// only the path, because the request is routed through the proxy host.
				HttpHost httpHostGetThree =new HttpHost(urlThree.getHost(),urlThree.getPort(),"http");
			
				temprequestURL=temprequestURL.replaceFirst("http://"+urlThree.getHost(), "");
				HttpGet httpGetThree = new HttpGet(temprequestURL);
				HttpParams httpParamsThree = new BasicHttpParams();
				// connect timeout
				HttpConnectionParams.setConnectionTimeout(httpParamsThree,
						15000);
				// read timeout
				HttpConnectionParams.setSoTimeout(httpParamsThree,
						30000);
				
				
				HttpClient httpClientThree = new DefaultHttpClient(
						httpParamsThree);
				httpClientThree.getParams().setParameter(
						ConnRoutePNames.DEFAULT_PROXY, httpHostThree);
				
				HttpClientParams.setRedirecting(httpParamsThree, false);
				
				httpClientThree.execute(httpHostGetThree, httpGetThree);
				
				
				long t2=System.currentTimeMillis();
				Logger.i("first wap use:"+(t2-t)+"ms");
				
				
				String strURLTwo = strURL.replaceAll(" ", "%20");
				URL urlTwo = new URL(strURLTwo);
				HttpHost httpHostTwo = new HttpHost("10.0.0.172", 80,"http");
				HttpHost httpHostGetTwo =new HttpHost(urlTwo.getHost(),urlTwo.getPort(),"http");
				strURLTwo=strURLTwo.replaceFirst("http://"+urlTwo.getHost(), "");
				HttpGet httpGetTwo = new HttpGet(strURLTwo);
				HttpParams httpParamsTwo = new BasicHttpParams();

				// connect timeout
				HttpConnectionParams.setConnectionTimeout(httpParamsTwo,
						15000);
				// read timeout
				HttpConnectionParams.setSoTimeout(httpParamsTwo,
						30000);

				HttpClient httpClientTwo = new DefaultHttpClient(
						httpParamsTwo);
				httpClientTwo.getParams().setParameter(
						ConnRoutePNames.DEFAULT_PROXY, httpHostTwo);
				// This second request is the one whose entity is returned, and only for status
				// 200.
				HttpResponse responseTwo = httpClientTwo
						.execute(httpHostGetTwo, httpGetTwo);
				
				
				if (responseTwo.getStatusLine().getStatusCode() != 200)
				{
					return null;
				}
				return responseTwo.getEntity();
			}
			catch (Exception e)
			{
				e.printStackTrace();
				Logger.e(Tools.class, e.getMessage());
			}
		}
		return null;
	}
	
	
	/**
	 * 将输入流转换为字符串
	 */
	public static String toString(InputStream inputStream)
	{
		String inputString=null;
		if(inputStream!=null){
			// The reader decodes bytes with the platform default charset.
			BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
			StringBuffer buffer = new StringBuffer();
			String line = null;
			try {
				while ((line = reader.readLine()) != null) {
					// Lines are joined with no separator, so "a\nb" becomes "ab". The stream is
					// not closed here, and null is returned on null input or on an IOException.
					buffer.append(line);
				}
				inputString=buffer.toString();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		return inputString;
	}
	/**
	 * 文件的移动
	 */
	public synchronized static boolean moveTo(File des, File src)
	{
		boolean flag = false;
		try
		{
			FileInputStream fis = new FileInputStream(src);
			FileOutputStream fos = new FileOutputStream(des);
			byte[] buff = new byte[1024];
			int r = 0;
			while ((r = fis.read(buff)) != -1)
			{
				fos.write(buff, 0, r);
			}
			fos.flush();
			fos.close();
			fis.close();
			src.delete();
			// True is returned only when the whole copy finished and the streams were closed; the
			// result of src.delete is ignored.
			flag = true;
		}
		catch (FileNotFoundException e)
		{
			e.printStackTrace();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		return flag;
	}
	/**
	 * 获得字符串的MD5值
	 * @param sourceStr要加密的字符串
	 * @return 返回16位大写MD5加密字符串
	 */
	public static String getMD5Str(String sourceStr)
	{
		MessageDigest messageDigest = null;

		try
		{
			messageDigest = MessageDigest.getInstance("MD5");
			messageDigest.reset();
			messageDigest.update(sourceStr.getBytes("UTF-8"));
		}
		catch (NoSuchAlgorithmException e)
		{
			System.out.println("NoSuchAlgorithmException caught!");
			// Without MD5 the process exits, so the digest below is never reached with a null
			// MessageDigest from that case.
			System.exit(-1);
		}
		catch (UnsupportedEncodingException e)
		{
			e.printStackTrace();
		}

		byte[] byteArray = messageDigest.digest();

		StringBuffer md5StrBuff = new StringBuffer();

		for (int i = 0; i < byteArray.length; i++)
		{              
			// Each byte is written as two lowercase hex digits, with a leading zero for values
			// below 0x10 (0x0a gives "0a"), so the 16-byte digest gives 32 characters.
			if (Integer.toHexString(0xFF & byteArray[i]).length() == 1)
				md5StrBuff.append("0").append(Integer.toHexString(0xFF & byteArray[i]));
			else
				md5StrBuff.append(Integer.toHexString(0xFF & byteArray[i]));
		}
		// Characters 8 to 23 are kept and uppercased, giving 16 characters that cover digest bytes
		// 4 to 11.
		return md5StrBuff.substring(8, 24).toString().toUpperCase();
	}
	/**
	 * 根据输入流来生成Bitmap,注意这个Bitmap没有缩放
	 * @throws OutOfMemoryError
	 */
	public static Bitmap formBtimap(InputStream inputStream) throws OutOfMemoryError
	{
		Bitmap bmp = null;
		try
		{
			// decode the stream into a bitmap
			bmp = BitmapFactory.decodeStream(inputStream);

		}
		catch (IllegalStateException e)
		{
			e.printStackTrace();
		}
		finally
		{
			try
			{
				// The stream is closed here in every case, so callers must not reuse it after this
				// call.
				inputStream.close();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}

		}
		return bmp;
	}
	/**
	 * 加载本地文件
	 */
	public static Bitmap tryLoadFromFile(String fileName)
	{
		FileInputStream inputStream = null;
		Bitmap bmp = null;
		try
		{
			// A missing file prints the stack trace and yields null, the same result as
			// undecodable content.
			inputStream = new FileInputStream(fileName);
			bmp = formBtimap(inputStream);
		}
		catch (FileNotFoundException e)
		{
			e.printStackTrace();
		}
		return bmp;
	}
}
