package com.galtenor.kxqp;

/** One package that the update server offers: its type, download URL, size, MD5 and version. */
public class OTAUpdateDetails {
    public String type;
    public String updateFlag;
    public String url;
    public String size;
    public String md5;
    public String version;

    public OTAUpdateDetails(String tp, boolean flag, String source, String vcode, String vsize, String vmd5) {
        type = tp;
        updateFlag = flag ? "1" : "0";
        url = source;
        version = vcode;
        size = vsize;
        md5 = vmd5;
    }
}
