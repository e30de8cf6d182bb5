import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;

import com.pelvero.jz3d.GYBaseActivity;
import com.pelvero.jz3d.UserSystemImpl;
import com.sollarix.SdkTestBase;
import com.sollarix.psdk.SollaRix;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * Starts the game's activity under Robolectric against the server stand-in and plays the Unity
 * scripts' part: init, login, role, a purchase cancelled on the pay page, logout, exit. The launcher's signature
 * check refuses this unsigned build, so the start begins behind it, at GYBaseActivity. Each
 * message Unity receives is printed as "Unity <- ...".
 */
public class StartExample extends SdkTestBase {

    @Test
    public void start() {
        Robolectric.buildActivity(GYBaseActivity.class).setup();
        waitFor("OnInit");
        UserSystemImpl game = UserSystemImpl.getInstance();
        System.out.println("SDK version " + game.getSDKVersion() + ", channel " + game.getChannel());

        game.login();
        await(() -> latestDialog() != null && latestDialog().isShowing());
        System.out.println("The player taps 游客登录 in the login dialog");
        click(latestDialog(), "ffunc_login_guest");
        waitFor("OnLogin");

        game.extraAPI(100, "{\"uServerId\":\"1\",\"serverName\":\"一服\",\"roleId\":\"10001\",\"roleName\":\"勇者\","
                + "\"roleLevel\":\"1\",\"vipLevel\":\"0\",\"roleCreateTime\":\"1766000000\",\"serverTime\":\"1766000000\","
                + "\"remainGold\":\"0\",\"changeJobTimes\":\"0\",\"guildName\":\"\",\"fightCap\":\"100\"}");
        game.purchase("{\"orderId\":\"cp-0001\",\"payMoney\":600,\"roleId\":\"10001\",\"roleName\":\"勇者\",\"serverId\":\"1\","
                + "\"productId\":\"gem60\",\"productName\":\"60钻石\",\"productDesc\":\"60钻石\",\"productCount\":\"1\","
                + "\"notifyURL\":\"https://game.example/notify\"}");
        await(() -> latestDialog() instanceof com.sollarix.psdk.ui.WebDialog);
        System.out.println("The pay page opens; the player closes it without opening a payment app: the SDK reports a cancel (订单已取消)");
        Dialog pay = latestDialog();
        pay.dismiss();
        shadowOf(Looper.getMainLooper()).idle();

        game.logout();
        game.exitGame();
        click(latestDialog(), "ffunc_dialog_right");
        System.out.println("Unity received " + UnityPlayer.messages.size() + " messages; ftoken was " + SollaRix.getInstance().getToken());
    }

    private static void waitFor(String method) {
        await(() -> UnityPlayer.messages.stream().anyMatch(m -> m.startsWith("SDKManager." + method)));
    }
}
