package com.ixvivel;

import java.io.Serializable;

/**
 * 一条offer广告的信息，由AdOfferParser解析得到
 */
public class BaseInfo implements Serializable {
    /**
     * Instances travel as Serializable Intent extras, so the UID is pinned rather than derived
     * from the fields.
     */
    private static final long serialVersionUID = 1L;

    public int id;
    public String logo;
    public String caption;
    public String title;
    public String link;
    public String memo;
    public Integer point;
    public int netType;
    public String packageName;
    public String message;
    public String fileName;
    public String offersPicture1;
    public String offersPicture2;
    public String offersDetail;
    public String offersApkSize;
    public String offersApkVersion;
    public int offersType;
}
