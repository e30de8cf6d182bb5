/*
 * Serves as the base for the Robolectric tests. Each test starts the HTTP server first. Afterwards
 * it waits for the SDK task pool to go idle, runs the main-looper callbacks still queued, and
 * nulls static instance fields by reflection so the next test rebuilds them. await polls a
 * condition while pumping the main looper, so results posted from worker threads get delivered.
 * The other helpers reach dialog views by resource id name and count the requests SdkServer
 * recorded by path.
 */
package com.sollarix;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.widget.TextView;

import com.pelvero.jz3d.UserSystemImpl;
import com.sollarix.csdk.FunSDK;
import com.sollarix.csdk.contro.DBHelper;
import com.sollarix.csdk.contro.Floating;
import com.sollarix.csdk.contro.LoginController;
import com.sollarix.psdk.SollaRix;
import com.sollarix.utils.ResourceHelper;
import com.sollarix.utils.async.TaskScheduler;
import com.unity3d.player.UnityPlayer;
import com.velvonex.api.ChannelApi;

import java.lang.reflect.Field;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stubserver.SdkServer;

/**
 * Runs each test against the server stand-in, and drops the SDK's process-wide singletons after
 * it, as a new process would start without them.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestBase {

    @Before
    public void startServer() throws Exception {
        SdkServer.start();
    }

    @After
    public void dropSingletons() throws Exception {
        // EXECUTOR is read by reflection with a null target, as a static field.
        Field executor = TaskScheduler.class.getDeclaredField("EXECUTOR");
        executor.setAccessible(true);
        ThreadPoolExecutor pool = (ThreadPoolExecutor) executor.get(null);
        // Waiting for no active tasks first means no request is still running when the singletons
        // below are dropped.
        await(() -> pool.getActiveCount() == 0);
        // the callbacks of the last requests run before the test ends
        shadowOf(Looper.getMainLooper()).idle();
        // Messages sent to UnityPlayer are cleared so one test cannot see another's.
        UnityPlayer.messages.clear();
        drop(SollaRix.class, "mInstance");
        drop(ChannelApi.class, "sInstance");
        drop(UserSystemImpl.class, "sInstance");
        restartAccountSdk();
    }

    /** The account SDK as a new process finds it: only the database file stays. */
    public static void restartAccountSdk() throws Exception {
        // The float and the database are torn down on their live instances before their fields are
        // nulled.
        Floating.getInstance().destroyFloat();
        DBHelper.getInstance().destroy();
        drop(FunSDK.class, "mCenter");
        drop(LoginController.class, "mLogin");
        drop(Floating.class, "sFloat");
        drop(DBHelper.class, "sInstance");
    }

    /**
     * Only static fields can be dropped, since the value is set with a null target; a wrong name
     * throws NoSuchFieldException.
     */
    private static void drop(Class<?> type, String name) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, null);
    }

    /** Runs the main looper until the condition holds, while requests finish on their threads. */
    public static void await(BooleanSupplier condition) {
        // The deadline is 15 seconds of wall time. Each pass idles the main looper and sleeps 10
        // ms so worker threads can progress, and a condition already true returns at once.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    public static Dialog latestDialog() {
        return ShadowDialog.getLatestDialog();
    }

    /**
     * The id is looked up by name in the dialog's context; a view that is not a TextView fails the
     * cast.
     */
    public static void type(Dialog dialog, String id, String text) {
        ((TextView) dialog.findViewById(ResourceHelper.getIdByName(dialog.getContext(), "id", id))).setText(text);
    }

    public static void click(Dialog dialog, String id) {
        dialog.findViewById(ResourceHelper.getIdByName(dialog.getContext(), "id", id)).performClick();
    }

    public static boolean received(String path) {
        return count(path) > 0;
    }

    public static long count(String path) {
        // Holding the lock on SdkServer.received keeps the list steady while it is streamed.
        synchronized (SdkServer.received) {
            // Records without a path give an empty string from optString and never match.
            return SdkServer.received.stream().filter(r -> path.equals(r.optString("path"))).count();
        }
    }
}
