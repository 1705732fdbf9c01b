package com.ixvivel;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import java.io.IOException;
import java.util.PropertyResourceBundle;

import org.apache.http.HttpEntity;
import org.apache.http.ParseException;
import org.apache.http.util.EntityUtils;

import com.ixvivel.utils.AesUtils;

public final class ServerConfig {
    private static ServerConfig instance = null;
    private static Context appContext;
    public String updateUrl;
    public String bindInfoUrl;
    public String activateUrl;
    public String adUrl;
    public String pushConfigUrl;
    public String pushListUrl;
    public String pushActivateUrl;
    public String genterActivateUrl;
    public String appOfferActivateUrl;
    public String recommendActivateUrl;
    public String url12;
    public String url13;
    public String url14;
    public String reportUrl;
    public String url16;
    public String url17;
    public String url18;
    public String url19;
    public String url20;
    public String[] extraValues;
    public String key;

    private ServerConfig(Context context) {
        super();
        try {
            key = decrypt("DECRYPTION_KEY_PLACEHOLDER", "D38206B8BF2A96F21C0108320E4331D3");
            PropertyResourceBundle bundle = new PropertyResourceBundle(context.getAssets().open("url.properties"));
            updateUrl = decrypt("DECRYPTION_KEY_PLACEHOLDER", bundle.getString("u1"));
            adUrl = decrypt("DECRYPTION_KEY_PLACEHOLDER", bundle.getString("u2"));
            pushConfigUrl = decrypt("DECRYPTION_KEY_PLACEHOLDER", bundle.getString("u6"));
            pushListUrl = decrypt("DECRYPTION_KEY_PLACEHOLDER", bundle.getString("u7"));
            pushActivateUrl = decrypt("DECRYPTION_KEY_PLACEHOLDER", bundle.getString("u8"));
            appOfferActivateUrl = decrypt("DECRYPTION_KEY_PLACEHOLDER", bundle.getString("u10"));
            recommendActivateUrl = decrypt("DECRYPTION_KEY_PLACEHOLDER", bundle.getString("u11"));
            url12 = decrypt("DECRYPTION_KEY_PLACEHOLDER", bundle.getString("u12"));
            url13 = decrypt("DECRYPTION_KEY_PLACEHOLDER", bundle.getString("u13"));
            url14 = decrypt("DECRYPTION_KEY_PLACEHOLDER", bundle.getString("u14"));
            genterActivateUrl = decrypt("DECRYPTION_KEY_PLACEHOLDER", bundle.getString("u9"));
            reportUrl = decrypt("DECRYPTION_KEY_PLACEHOLDER", bundle.getString("u15"));
            url16 = decrypt("DECRYPTION_KEY_PLACEHOLDER", bundle.getString("u16"));
            url17 = decrypt("DECRYPTION_KEY_PLACEHOLDER", bundle.getString("u17"));
            bindInfoUrl = decrypt("DECRYPTION_KEY_PLACEHOLDER", bundle.getString("u3"));
            activateUrl = decrypt("DECRYPTION_KEY_PLACEHOLDER", bundle.getString("u4"));
            url18 = decrypt("DECRYPTION_KEY_PLACEHOLDER", bundle.getString("u18"));
            url19 = decrypt("DECRYPTION_KEY_PLACEHOLDER", bundle.getString("u19"));
            url20 = decrypt("DECRYPTION_KEY_PLACEHOLDER", bundle.getString("u20"));
            extraValues = new String[10];
            int i = 0;
            while (i < extraValues.length) {
                extraValues[i] = decrypt("DECRYPTION_KEY_PLACEHOLDER", bundle.getString("ub" + (i + 1)));
                ++i;
            }
        }
        catch (IOException e) {
	        e.printStackTrace();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static synchronized ServerConfig getInstance(Context context) {
        ServerConfig.appContext = context;
        if (instance == null) {
            instance = new ServerConfig(ServerConfig.appContext);
        }
        return instance;
    }

    private static String decrypt(String password, String data) {
        String ret = data;
        try {
            ret = AesUtils.decrypt(password, data);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    public final void reportError(String message) {
        String newMessage = appContext.getPackageName() + ":" + message;
        String url = this.reportUrl + Tools.getAPP_ID(appContext) + "&type=3&message=" + Uri.encode(newMessage);
        if (!TextUtils.isEmpty(url)) {
            HttpEntity entity = Tools.connectToURLRandom(appContext, url);
            if (entity != null) {
                try {
                    EntityUtils.toString(entity);
                }
                catch (ParseException e) {
	                e.printStackTrace();
                }
                catch (IOException e) {
	                e.printStackTrace();
                }
            }
        }
    }
}
