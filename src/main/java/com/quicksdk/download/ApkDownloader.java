/*
 * Downloads a file over HTTP on a background thread into a per-product folder. It reports to the
 * constructor's Handler with codes 2 to 6 (size known, progress, error, finished, cancelled);
 * those messages carry no numbers, so the receiver reads getTotalMb and getDownloadedMb. Bytes go
 * to a timestamp-named temporary file, which is renamed to the requested name on completion and
 * deleted on cancel or error. The downloading flag drops overlapping start calls until the
 * thread's finally block clears it.
 */
package com.quicksdk.download;

import android.app.Activity;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;

import com.quicksdk.ex.ExUtils;
import com.quicksdk.utility.AppConfig;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public final class ApkDownloader
{
  private static final String TAG = "BaseLib U";
  private boolean cancelled = false;
  private String downloadDir = "";
  private boolean downloading = false;
  private Handler handler;
  private Activity activity;
  public String apkFileName = "";
  /**
   * Both sizes are whole megabytes truncated by integer division, so anything under 1 MB reads as
   * 0.
   */
  private int downloadedMb = 0;
  private int totalMb = 0;
  
  public ApkDownloader(Activity activity, Handler handler) {
    this.activity = activity;
    this.handler = handler;
    this.downloadDir = getDownloadDir();
  }
  
  // Handler messages: 2 size known, 3 progress, 4 error, 5 finished, 6 cancelled
  public final void startDownload(final String downloadUrl, final String apkName) {
    // A call made while a download is running is ignored, not queued.
    if (this.downloading) {
      return;
    }
    this.downloading = true;
    new Thread() {
      public final void run() {
        HttpURLConnection httpConnection = null;
        InputStream is = null;
        FileOutputStream fos = null;
        try {
          httpConnection = (HttpURLConnection)new URL(downloadUrl).openConnection();
          // Asking for identity encoding tells the server not to compress the body, so the content
          // length matches the bytes written.
          httpConnection.setRequestProperty("Accept-Encoding", "identity");
          httpConnection.connect();
          
          int total = httpConnection.getContentLength();
          // For example, 5,767,168 bytes gives 5, and an unknown length (-1) gives 0.
          ApkDownloader.this.totalMb = (total / 1024 / 1024);
          ApkDownloader.this.handler.sendMessage(ApkDownloader.this.handler.obtainMessage(2));
         is = httpConnection.getInputStream();
          ApkDownloader.this.apkFileName = (System.currentTimeMillis() + ".apk");
          final File apkFile = new File(ApkDownloader.this.downloadDir, ApkDownloader.this.apkFileName);
          fos = new FileOutputStream(apkFile);
          int count = 0;
          byte[] buf = new byte[512];
          do {
          int numread = is.read(buf);
            // read returns -1 at end of stream; clamping it to 0 keeps count from shrinking.
            count += Math.max(numread, 0);
            ApkDownloader.this.downloadedMb = (count / 1024 / 1024);
            ApkDownloader.this.handler.sendMessage(ApkDownloader.this.handler.obtainMessage(3));
            // At end of stream the temporary file is renamed to apkName, finished is sent and the
            // loop exits.
            if (numread <= 0) {
            	final File newApk = new File(ApkDownloader.this.downloadDir, apkName);
              apkFile.renameTo(newApk);
              ApkDownloader.this.handler.sendEmptyMessage(5);
              break;
            }
            fos.write(buf, 0, numread);
          } while (!ApkDownloader.this.cancelled);
          // Cancel is seen only after a chunk is written. The flag is reset here so a later
          // download is not cancelled at once.
          if (ApkDownloader.this.cancelled) {
            deleteApkFile();
            ApkDownloader.this.cancelled = false;
            ApkDownloader.this.handler.sendEmptyMessage(6);
          }
          
          fos.close();
          is.close();
          return;
          
        }
        catch (Exception e) {
          Log.e(TAG, "beginDownload ex");
          ExUtils.printThrowableInfo(e);
          // The error message carries the exception text as its obj.
          ApkDownloader.this.handler.sendMessage(ApkDownloader.this.handler.obtainMessage(4, e.getMessage()));
          try {
            if (fos != null) fos.close();
            if (is != null) is.close();
          } catch (IOException ignored) {
          }
          if (httpConnection != null) httpConnection.disconnect();
          deleteApkFile();
          return;
        } finally {
          Log.d(TAG, "download finish");
          // This runs after both the success return and the error return, so a new download can
          // then start.
          ApkDownloader.this.downloading = false;
        }
      }
    }
    
      .start();
  }
  
 
  public final void cancel() {
    this.cancelled = true;
  }
  
  public final int getDownloadedMb() {
    return this.downloadedMb;
  }
  
  public final int getTotalMb() {
    return this.totalMb;
  }
  
  private void deleteApkFile() {
    File apkFile = new File(this.downloadDir, this.apkFileName);
    if (apkFile.isFile())
    {
      apkFile.delete();
    }
  }
  
  /**
   * Uses external storage when its state is "mounted" and the activity cache dir otherwise, each
   * followed by /gameApk/ and the product code. Missing directories are created.
   */
  public final String getDownloadDir() {
    String apkName = AppConfig.getInstance().getProductCode();
    String relativePath = "/gameApk/" + apkName;
    String dirPath;
    if (Environment.getExternalStorageState().equals("mounted"))
    {
      dirPath = Environment.getExternalStorageDirectory() + relativePath;
    }
    else
    {
      dirPath = this.activity.getCacheDir() + relativePath;
    }
    
    File dir = new File(dirPath);
    if (!dir.exists())
    {
      dir.mkdirs();
    }
    
    Log.e("quicksdk", "path:" + dirPath);
    return dirPath;
  }
}
