package com.ixvivel;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.ixvivel.utils.AesUtils;

public final class AdOfferParser {
    private String keyName;

	private String keyNameCipher = "08E36143289B35EC5F407D899E50420C";
    public int adVer2;
    public boolean parsed;

    public List offers;

    public int adVer;

    public AdOfferParser() {
        this(0);
    }

    public AdOfferParser(int adVer) {
        super();
        this.parsed = false;
        this.adVer = adVer;
        this.offers = new ArrayList(4);
    }

    public final void parse(Context context, String json) {
        this.parsed = false;
        try {
            JSONObject root = new JSONObject(json);
            JSONObject ver = root.getJSONObject("adVer");
            this.adVer = ver.getInt("adVer");
            this.adVer2 = ver.getInt("adVer2");
            JSONArray contents = root.getJSONArray("adContent");
            int len = contents.length();
            try {
                this.keyName = AesUtils.decrypt("DECRYPTION_KEY_PLACEHOLDER", this.keyNameCipher);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            int i = 0;
            while (i < len) {
	            JSONObject obj = contents.getJSONObject(i);
                BaseInfo offer = new BaseInfo();
                offer.id = Integer.parseInt(obj.getString(this.keyName));
                offer.logo = obj.getString("logo");
                offer.caption = obj.getString("caption");
                offer.title = obj.getString("title");
                offer.link = obj.getString("link");
                offer.memo = obj.getString("memo");
                offer.point = obj.getInt("point");
                if (obj.has("netType")) {
                    offer.netType = obj.getInt("netType");
                }
                offer.packageName = obj.getString("appPackage");
                offer.message = obj.getString("message");
                offer.fileName = offer.packageName + ".apk";
                if (obj.has("picture1")) {
                    offer.offersPicture1 = obj.getString("picture1");
                }
                if (obj.has("picture2")) {
                    offer.offersPicture2 = obj.getString("picture2");
                }
                if (obj.has("showDetail")) {
                    offer.offersDetail = obj.getString("showDetail");
                } else {
                    offer.offersDetail = "正在获取中...";
                }
                if (obj.has("pkSize")) {
                    offer.offersApkSize = obj.getString("pkSize");
                } else {
                    offer.offersApkSize = "正在获取中...";
                }
                if (obj.has("pkVer")) {
                    offer.offersApkVersion = obj.getString("pkVer");
                } else {
                    offer.offersApkVersion = "正在获取中...";
                }
                if (obj.has("type")) {
                    offer.offersType = obj.getInt("type");
                } else {
                    offer.offersType = 1;
                }
                this.offers.add(offer);
                ++i;
            }
            this.parsed = true;
        }
        catch (JSONException e) {
	        e.printStackTrace();
            Logger.e(e.getMessage());
            ServerConfig.getInstance(context).reportError(e.getMessage());
        }
    }
}
