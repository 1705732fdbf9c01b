package com.ixvivel;

import android.os.AsyncTask;
import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpEntity;

final class AdFetchTask extends AsyncTask {
    final TheConnect connect;

    AdFetchTask(TheConnect connect) {
        super();
        this.connect = connect;
    }

    private Boolean loadAdsFromServer() {
        if (TextUtils.isEmpty(Tools.getADS_ID(this.connect.context))) {
            return false;
        }
        if (!Tools.isConnect(this.connect.context)) {
            return false;
        }
        String adsUrl = String.format(ServerConfig.getInstance(this.connect.context).adUrl, Tools.getADS_ID(this.connect.context), "1",
                Integer.valueOf(TheConnect.getInstance(this.connect.context).getAdManager(this.connect.context).getCurrentVersion()),
                Tools.getAPP_ID(this.connect.context));
        HttpEntity httpEntity = Tools.connectToURLRandom(this.connect.context, adsUrl);
        if (httpEntity == null) {
            return false;
        }
        File jsonFile = new File(this.connect.context.getCacheDir(), "temp.json");
        FileOutputStream fileOutputStream = null;
        try {
            fileOutputStream = new FileOutputStream(jsonFile);
            InputStream inputStream = httpEntity.getContent();
            byte[] buffer = new byte[1024];
            int size;
            while ((size = inputStream.read(buffer, 0, buffer.length)) != -1) {
                fileOutputStream.write(buffer, 0, size);
            }
            fileOutputStream.flush();
            fileOutputStream.close();
            inputStream.close();
            inputStream = new FileInputStream(jsonFile);
            String str = Tools.toString(inputStream);
            inputStream.close();
            if (!TextUtils.isEmpty(str)) {
                Logger.d("offer ad:" + str);
                AdOfferParser parser = new AdOfferParser();
                parser.parse(this.connect.context, str);
                if (!parser.parsed && TheConnect.isTest()) {
                    Tools.showToast(this.connect.context, "解析数据出错");
                }
                if (parser.offers != null && parser.offers.size() > 0) {
                    Logger.d("offer ad updated adVer:" + parser.adVer + " adVer2:" + parser.adVer2 + " size:" + parser.offers.size());
                    if (Tools.moveTo(this.connect.context.getFileStreamPath("wall_offers.json"), jsonFile)) {
                        TheConnect.getInstance(this.connect.context).getAdManager(this.connect.context)
                                .saveCurrentVersion(parser.adVer2);
                        return true;
                    }
                }
            }
        }
        catch (FileNotFoundException e) {
	        e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    protected final Object doInBackground(Object[] params) {
        return loadAdsFromServer();
    }
}
