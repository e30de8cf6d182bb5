/*
 * Downloads a 4 MB file through ApkDownloader under Robolectric and prints the downloader's
 * messages until a finishing message arrives. The product code is set first, before the downloader
 * is made. A Handler on the main looper receives the messages and prints progress once per
 * megabyte. It sets a flag that the test waits on before printing the saved file's size.
 */
import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.quicksdk.download.ApkDownloader;
import com.quicksdk.utility.AppConfig;
import com.sollarix.SdkTestBase;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * Downloads a 4 MB file that the server stand-in serves, printing the downloader's messages.
 */
public class DownloadExample extends SdkTestBase {

    @Test
    public void download() {
        AppConfig.getInstance().setProductCode("velvonex");
        // The flag and the other one-element arrays let the anonymous Handler write state that the
        // test method reads.
        final boolean[] done = new boolean[1];
        // Starts at -1, so the first progress message is printed.
        final int[] shownMb = {-1};
        final ApkDownloader[] downloader = new ApkDownloader[1];
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // progress (3) comes every 512 bytes: print it once a megabyte
                if (msg.what == 3 && downloader[0].getDownloadedMb() == shownMb[0]) return;
                shownMb[0] = downloader[0].getDownloadedMb();
                System.out.println("message " + msg.what + (msg.obj != null ? " " + msg.obj : "") + ": "
                        + downloader[0].getDownloadedMb() + "/" + downloader[0].getTotalMb() + " MB");
                // A message code of 4 or above is taken as the end of the download, and await
                // returns once this is true.
                done[0] = msg.what >= 4;
            }
        };
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        downloader[0] = new ApkDownloader(activity, handler);
        // The downloader must be stored in downloader[0] before this call, because handleMessage
        // reads it for every message.
        downloader[0].startDownload("https://zs.gameapi.example/download/game.apk?mb=4", "game.apk");
        await(() -> done[0]);
        // The file is read from the downloader's own directory under the name passed to
        // startDownload.
        File apk = new File(downloader[0].getDownloadDir(), "game.apk");
        System.out.println(apk + ": " + apk.length() + " bytes");
    }
}
