/*
 * Plain data holder with public mutable fields. The constructor fills 22 of the 28 fields and
 * leaves type, downloadType, downloadStatus, downloadProress, sortId and gameTime at their default
 * of 0.
 */
package com.galtenor.kxqp;

/** An app known to the engine, as its app lists and downloads describe it. */
public class AppDetails {
    public int type;
    public String gameId;
    public String gameLib;
    public String gameName;
    public String url;
    public int gameType;
    public int nettype;
    public String savePath;
    public String cfgPath;
    /**
     * A long, unlike the int fields, so values above Integer.MAX_VALUE fit.
     */
    public long size;
    public String version;
    /**
     * version, level and forceUpdate are kept as strings and are never parsed here.
     */
    public String level;
    public String forceUpdate;
    public String icon;
    public int cid;
    public int downloadType;
    public boolean patch;
    public String omd5;
    public String nmd5;
    public String dmd5;
    public boolean autodl;
    public int flag;
    public String notifyTitle;
    public String notifyMsg;
    public int downloadStatus;
    public int downloadProress;
    public int sortId;
    public int gameTime;

    /**
     * Arguments are positional in field order, skipping the six fields left at 0. Neighbouring
     * parameters of the same type, such as the three md5 strings, can be swapped without a compile
     * error.
     */
    public AppDetails(String gameId, String gameLib, String gameName, String url, int gameType, int nettype,
            String savePath, String cfgPath, long size, String version, String level, String forceUpdate,
            String icon, int cid, boolean patch, String omd5, String nmd5, String dmd5, boolean autodl, int flag,
            String notifyTitle, String notifyMsg) {
        this.gameId = gameId;
        this.gameLib = gameLib;
        this.gameName = gameName;
        this.url = url;
        this.gameType = gameType;
        this.nettype = nettype;
        this.savePath = savePath;
        this.cfgPath = cfgPath;
        this.size = size;
        this.version = version;
        this.level = level;
        this.forceUpdate = forceUpdate;
        this.icon = icon;
        this.cid = cid;
        this.patch = patch;
        this.omd5 = omd5;
        this.nmd5 = nmd5;
        this.dmd5 = dmd5;
        this.autodl = autodl;
        this.flag = flag;
        this.notifyTitle = notifyTitle;
        this.notifyMsg = notifyMsg;
    }
}
