/*
 * Fetches one file over HTTP on its own thread into a ".dload" file beside the target. It accepts
 * the file only if its byte length equals the expected size and its MD5, computed by md5Of,
 * matches. The accepted file then replaces any old target by rename, and its version and MD5 are
 * stored through GameUtilBuild.setCurrentVersion. Any failure on the way is logged and removes the
 * partial file, including a non-200 status and a size string that is not a number.
 */
package com.galtenor.kxqp;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Downloads one SDK update package to path/realName (through realName.dload), checks its size and
 * MD5 and records its version and MD5; a bad download is deleted.
 */
public class LBDJThread extends Thread {
    private static final String TAG = "LBDJThread";
    private final Context mContext;
    private final String mUrl;
    private final String mRealName;
    private final String mPath;
    private final String mSize;
    private final String mType;
    private final String mMd5;
    private final String mVersion;
    private final String mUpdateFlag;

    public LBDJThread(Context context, String url, String realName, String path, String size, String type,
            String md5, String version, String updateFlag) {
        mContext = context;
        mUrl = url;
        mRealName = realName;
        mPath = path;
        mSize = size;
        mType = type;
        mMd5 = md5;
        mVersion = version;
        mUpdateFlag = updateFlag;
    }

    @Override
    public void run() {
        // The folder is created first. If it still doesn't exist, opening the .dload output stream
        // throws and the download counts as failed.
        new File(mPath).mkdirs();
        File dload = new File(mPath, mRealName + ".dload");
        DefaultHttpClient client = new DefaultHttpClient();
        try {
            HttpResponse response = client.execute(new HttpGet(mUrl));
            if (response.getStatusLine().getStatusCode() != 200) {
                throw new Exception("status " + response.getStatusLine().getStatusCode());
            }
            try (InputStream in = response.getEntity().getContent();
                    OutputStream out = new FileOutputStream(dload)) {
                byte[] buffer = new byte[8192];
                int len;
                while ((len = in.read(buffer)) != -1) {
                    out.write(buffer, 0, len);
                }
            }
            // Both checks run on the finished .dload file. The MD5 comparison ignores case, so the
            // expected hex may be given in either case.
            if (dload.length() != Long.parseLong(mSize) || !mMd5.equalsIgnoreCase(md5Of(dload))) {
                throw new Exception("size or md5 mismatch");
            }
            File target = new File(mPath, mRealName);
            // The old target is removed first because File.renameTo can fail when the destination
            // exists. A failed rename leaves the .dload file for the catch block to delete.
            target.delete();
            if (!dload.renameTo(target)) {
                throw new Exception("rename failed");
            }
            // The version is recorded only after the rename succeeds, so a failed download never
            // changes the stored version.
            GameUtilBuild.setCurrentVersion(mContext, mType, mVersion, mMd5);
            Log.d(TAG, "downloaded " + target + " version " + mVersion + " flag " + mUpdateFlag);
        } catch (Exception e) {
            Log.d(TAG, "download failed " + mUrl + ": " + e.getMessage());
            dload.delete();
        } finally {
            // Shutting the connection manager down in finally releases the client's connections on
            // success and failure alike.
            client.getConnectionManager().shutdown();
        }
    }

    /**
     * Streams the file through an MD5 digest in 8 KB blocks and returns the digest as hex text
     * from GameUtilBuild.hex.
     */
    static String md5Of(File file) throws Exception {
        MessageDigest md = MessageDigest.getInstance("MD5");
        try (InputStream in = new FileInputStream(file)) {
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) != -1) {
                md.update(buffer, 0, len);
            }
        }
        return GameUtilBuild.hex(md.digest());
    }
}
