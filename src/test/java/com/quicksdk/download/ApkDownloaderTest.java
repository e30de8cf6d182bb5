/*
 * Checks ApkDownloader against the local test server. A download goes into a folder named after
 * the product code, reports its stages as Handler messages on the main looper, and ends as one
 * file in that folder. A failing URL reports code 4 and leaves the downloader able to start again.
 * The handler keeps one entry per run of equal codes plus every payload, so the tests compare
 * short code sequences.
 */
package com.quicksdk.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.quicksdk.utility.AppConfig;
import com.sollarix.SdkTestBase;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

public class ApkDownloaderTest extends SdkTestBase {

    final List<Integer> messages = new ArrayList<>();
    final List<Object> payloads = new ArrayList<>();
    final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // Equal consecutive codes collapse, so progress sent many times counts once: codes 2,
            // 3, 3, 3, 5 record as [2, 3, 5].
            if (messages.isEmpty() || messages.get(messages.size() - 1) != msg.what) messages.add(msg.what);
            payloads.add(msg.obj);
        }
    };

    private ApkDownloader downloader() {
        AppConfig.getInstance().setProductCode("velvonex");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        return new ApkDownloader(activity, handler);
    }

    @Test
    public void downloadsAndRenames() {
        ApkDownloader downloader = downloader();
        assertTrue(downloader.getDownloadDir().endsWith("/gameApk/velvonex"));
        // The mb query sets the served size: mb=3 must yield 3 * 1024 * 1024 bytes and a total of
        // 3.
        downloader.startDownload("https://zs.gameapi.example/download/game.apk?mb=3", "game.apk");
        await(() -> messages.contains(5));
        assertEquals("[2, 3, 5]", messages.toString());
        File apk = new File(downloader.getDownloadDir(), "game.apk");
        assertEquals(3 * 1024 * 1024, apk.length());
        assertEquals(3, downloader.getTotalMb());
        assertEquals(downloader.getTotalMb(), downloader.getDownloadedMb());
        // One entry means only the finished apk stays in the folder.
        assertEquals(1, new File(downloader.getDownloadDir()).list().length);
    }

    @Test
    public void failingUrlSends4AndTheFolderTakesTheNextDownload() {
        ApkDownloader downloader = downloader();
        downloader.startDownload("https://zs.gameapi.example:8/nothing.apk", "nothing.apk");
        await(() -> messages.contains(4));
        assertEquals("[4]", messages.toString());
        assertTrue(String.valueOf(payloads.get(0)).length() > 0);
        // startDownload is ignored until the failed one has finished
        await(() -> {
            downloader.startDownload("https://zs.gameapi.example/download/game.apk?mb=1", "game.apk");
            return messages.size() > 1;
        });
        // Codes 4 and 5 end a run, so waiting for a code of at least 4 waits for this download's
        // end.
        await(() -> messages.get(messages.size() - 1) >= 4);
        assertEquals("[4, 2, 3, 5]", messages.toString());
        assertEquals(1, new File(downloader.getDownloadDir()).list().length);
    }
}
