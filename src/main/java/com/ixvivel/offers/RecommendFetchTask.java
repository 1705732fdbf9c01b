/*
 * Background fetch of recommended offers for the offers wall page. doInBackground downloads the ad
 * feed into a temporary cache file, checks that it parses into at least one offer, then moves it
 * to the private file apprecommend.json and saves the new recommend version. onPostExecute hides
 * the progress bar and reloads from that cache on success, or reports failure only when nothing
 * was loaded from cache.
 */
package com.ixvivel.offers;

import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.View;

import com.ixvivel.AdOfferParser;
import com.ixvivel.Logger;
import com.ixvivel.ServerConfig;
import com.ixvivel.TheConnect;
import com.ixvivel.Tools;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpEntity;

final class RecommendFetchTask extends AsyncTask
{
	@Override
	protected final Object doInBackground(Object params[])
	{
		return fetchAds();
	}

	@Override
	protected final void onPostExecute(Object result)
	{
		Boolean success = (Boolean) result;
		super.onPostExecute(success);
		// A cancelled task leaves the page untouched.
		if (!isCancelled())
		{
			owner.loadingBar.setVisibility(View.GONE);
			if (success)
			{
				owner.loadFromCache();
			}
			else
			if (!owner.loadedFromCache)
			{
				owner.loadFailure();
				return;
			}
		}
	}

	@Override
	protected final void onPreExecute()
	{
		super.onPreExecute();
		// The spinner shows only when no cached list is already displayed.
		owner.loadingBar.setVisibility(owner.loadedFromCache ? View.GONE : View.VISIBLE);
	}

	RecommendFetchTask(OffersWallPage offersWallPage)
	{
		super();
		owner = offersWallPage;
	}

	private Boolean fetchAds()
	{
		Boolean result = false;
		// Without an ad id or a network connection the result stays false and nothing is
		// requested.
		if (TextUtils.isEmpty(Tools.getADS_ID(owner.activity)))
			return result;
		if (Tools.isConnect(owner.activity))
		{
			// The URL template is filled with the ad id, the literal 2, the saved recommend
			// version and the app id, in that order.
			String url = String.format(ServerConfig.getInstance(owner.getAppContext()).adUrl, Tools.getADS_ID(owner.activity),
					"2", TheConnect.getInstance(owner.activity).getAdManager(owner.activity).getRecommendVersion(), Tools.getAPP_ID(owner.activity));
			HttpEntity entity = Tools.connectToURLRandom(owner.activity, url);
			if (entity == null)
				return result;
			// Writing to a temporary file first means an empty or unparsable response never
			// replaces the last good cache; only a parse yielding offers triggers the move.
			File tempFile = new File(owner.activity.getCacheDir(), "apprecommend_temp.json");
			try
			{
				FileOutputStream output = new FileOutputStream(tempFile);
				InputStream content = entity.getContent();
				int count;
				byte[] buffer = new byte[1024];
				while ((count = content.read(buffer, 0, buffer.length)) != -1)
				{
					output.write(buffer, 0, count);
				}
				output.flush();
				output.close();
				content.close();
				InputStream input = new FileInputStream(tempFile);
				String json = Tools.toString(input);
				input.close();
				if (!TextUtils.isEmpty(json))
				{
					Logger.d("offer ad:" + json);
					AdOfferParser parser = new AdOfferParser();
					parser.parse(owner.activity, json);
					// A parse failure is toasted only in test mode; the offer count check below
					// runs either way.
					if ((!parser.parsed) && (TheConnect.isTest()))
						Tools.showToast(owner.activity, "解析数据出错");
					if (parser.offers != null && parser.offers.size() > 0)
					{
						Logger.d("offer ad updated adVer:" + parser.adVer + " adVer2:" + parser.adVer2 + " size:" + parser.offers.size());
						File cacheFile = owner.activity.getFileStreamPath("apprecommend.json");
						if (Tools.moveTo(cacheFile, tempFile))
						{
							// The version is saved only after the move succeeds, so the stored
							// version matches the cached file.
							TheConnect.getInstance(owner.getAppContext()).getAdManager(owner.getAppContext()).saveRecommendVersion(parser.adVer2);
							return true;
						}
					}
				}
				return result;
			}
			catch (FileNotFoundException e)
			{
				// Each caught error is printed and the method then returns false.
				e.printStackTrace();
			}
			catch (IllegalStateException e)
			{
				e.printStackTrace();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}

		return result;
	}

	final OffersWallPage owner;
}
