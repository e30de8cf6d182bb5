/*
 * Acts as the single entry point between a game and a pluggable channel SDK. The game sets ids,
 * params and plugins, then calls init, login, role submission and pay. Those calls check their
 * input, post requests through ApiTask and hand the work to the IChannel plugin. Results go back
 * through the GameListener registered in init. Flags from the init response (odd means on) later
 * decide gateway switching, caching of the login user and the online-time thread. Lifecycle calls
 * are passed to every registered IActivity, and the channel plugin and channel params must be set
 * before init.
 */
package com.sollarix.psdk;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.ArrayMap;
import android.widget.Toast;

import com.sollarix.csdk.bean.UserBean;
import com.sollarix.csdk.contro.DBHelper;
import com.sollarix.psdk.bean.Payment;
import com.sollarix.psdk.bean.RoleInfo;
import com.sollarix.psdk.plugin.FunImpl;
import com.sollarix.psdk.plugin.IActivity;
import com.sollarix.psdk.plugin.IAdTracking;
import com.sollarix.psdk.plugin.IChannel;
import com.sollarix.psdk.task.ApiListener;
import com.sollarix.psdk.task.ApiTask;
import com.sollarix.psdk.task.PeriodicThread;
import com.sollarix.psdk.ui.CustomAlertDialog;
import com.sollarix.utils.CrashHandler;
import com.sollarix.utils.ResourceHelper;
import com.sollarix.utils.SDKLogger;
import com.sollarix.utils.SDKUtils;
import com.sollarix.utils.oaid.DeviceIdentifier;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SollaRix {
    private static final String TAG = SollaRix.class.getSimpleName();
    /**
     * Created lazily in getInstance; the callbacks inside this class reach shared state through
     * this one instance.
     */
    private volatile static SollaRix mInstance;
    // 应用上下文
    private Application mApplication;
    // 回调接口
    private GameListener mListener;
    /**
     * Most recent Activity passed to init, onCreate or onResume; used as the context for requests,
     * dialogs and toasts.
     */
    private Activity mActivity;
    /**
     * Server token from the last login response; null until then, which getToken and
     * submitRoleData turn into an empty string.
     */
    private String token;
    // 游戏 id，渠道号，渠道参数
    private int gameId;
    private int channelId;
    /**
     * Read in init and login: ffpSDKId, with 1002 as the default when absent, gates gateway
     * handling, and ffpSDKVersion is sent as sdkVersion.
     */
    private JSONObject channelParams;
    /**
     * Last role accepted by submitRoleData; pay refuses to run until it is set.
     */
    private RoleInfo role;
    /**
     * Receives every game call; init may replace it with FunImpl when the switch flag is odd.
     */
    private IChannel channel;
    private IAdTracking adt;
    // IActivity 子类集合
    private List<IActivity> iActivities = new ArrayList<IActivity>();
    private PeriodicThread pThread;
    /**
     * The version value from the init response, 0 until it arrives. Its parity after truncation to
     * int decides switching in init and user caching in login, and login also sends it as
     * sversion.
     */
    private double isSwitch;
    /**
     * The report value from the init response; an even value, including the initial 0, keeps
     * startPThread from starting the thread.
     */
    private double report;

    private SollaRix() {
    }

    /**
     * Synchronized so two threads calling for the first time at once cannot create two instances.
     */
    public static synchronized SollaRix getInstance() {
        if (null == mInstance) {
            mInstance = new SollaRix();
        }
        return mInstance;
    }

    public void setApplication(Application application) {
        mApplication = application;
    }

    public Application getApplication() {
        return mApplication;
    }

    public void setGameId(int gameId) {
        this.gameId = gameId;
    }

    public int getGameId() {
        return gameId;
    }

    public void setChannelId(int channelId) {
        this.channelId = channelId;
    }

    public int getChannelId() {
        return channelId;
    }

    public void setChannelParams(JSONObject params) {
        channelParams = params;
    }

    public JSONObject getChannelParams() {
        return channelParams;
    }

    public void setChannelPlugin(IChannel channelPlugin) {
        channel = channelPlugin;
    }

    public IChannel getChannelPlugin() {
        return channel;
    }

    public void setAdtPlugin(IAdTracking adTrackingPlugin) {
        adt = adTrackingPlugin;
    }

    public IAdTracking getAdtPlugin() {
        return adt;
    }

    public Activity getMainActivity() {
        return mActivity;
    }

    // SDK 内部使用
    public void setActivity(IActivity activity) {
        // Duplicates are found by equals and skipped, so a plugin registered twice still gets each
        // lifecycle event once.
        if (activity != null && !iActivities.contains(activity)) {
            SDKLogger.d(TAG, "setActivity: " + activity.toString());
            iActivities.add(activity);
        }
    }

    public List<IActivity> getActivities() {
        return iActivities;
    }

    public GameListener getListener() {
        return mListener;
    }

    public void onCreate(Activity activity) {
        SDKLogger.d(TAG, "onCreate");
        // The check only logs; the method goes on either way.
        if (SDKUtils.isCallOnCreate("callActivityOnCreate")) {
            SDKLogger.d(TAG, "activity onCreate method was called!");
        }
        // Stored before the fan-out so plugins handling onCreate can already fetch it through
        // getMainActivity.
        mActivity = activity;
        for (IActivity iActivity : iActivities) {
            iActivity.onCreate();
        }
    }

    public void onStart() {
        SDKLogger.d(TAG, "onStart");
        for (IActivity iActivity : iActivities) {
            iActivity.onStart();
        }
    }

    public void onPause() {
        SDKLogger.d(TAG, "onPause");
        for (IActivity iActivity : iActivities) {
            iActivity.onPause();
        }
    }

    public void onRestart() {
        SDKLogger.d(TAG, "onRestart");
        for (IActivity iActivity : iActivities) {
            iActivity.onRestart();
        }
    }

    public void onResume(Activity activity) {
        SDKLogger.d(TAG, "onResume");
        // Refreshes mActivity so later requests and dialogs use the resumed Activity.
        mActivity = activity;
        for (IActivity iActivity : iActivities) {
            iActivity.onResume();
        }
    }

    public void onStop() {
        SDKLogger.d(TAG, "onStop");
        for (IActivity iActivity : iActivities) {
            iActivity.onStop();
        }
    }

    public void onDestroy() {
        SDKLogger.d(TAG, "onDestroy");
        for (IActivity iActivity : iActivities) {
            iActivity.onDestroy();
        }
    }

    public void onNewIntent(Intent intent) {
        SDKLogger.d(TAG, "onNewIntent");
        for (IActivity iActivity : iActivities) {
            iActivity.onNewIntent(intent);
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        SDKLogger.d(TAG, "onActivityResult");
        for (IActivity iActivity : iActivities) {
            iActivity.onActivityResult(requestCode, resultCode, data);
        }
    }

    public void onConfigurationChanged(Configuration newConfig) {
        SDKLogger.d(TAG, "onConfigurationChanged");
        for (IActivity iActivity : iActivities) {
            iActivity.onConfigurationChanged(newConfig);
        }
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        SDKLogger.d(TAG, "onRequestPermissionsResult");
        for (IActivity iActivity : iActivities) {
            iActivity.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /*  此方法必须调用
     *  方法内部处理异步网络请求，失败时回调 onInit() 告知游戏 */

    public void init(final Activity activity, GameListener listener) {

        if (listener == null) {
            throw new IllegalArgumentException("The \"init\" method not pass in \"GameListener\"");
        }
        mListener = listener;
        mActivity = activity;
        // getInitParams is called on the plugin set before this call, so setChannelPlugin must
        // come first; the plugin's own init runs only after the server answers.
        ApiTask.post(activity, "/fuser/sdk/init", channel.getInitParams(), null, new ApiListener() {
            @Override
            public void onResponse(JSONObject object) {
                double crashMode = object.optDouble("crash", 0);
                // The cast binds before %, so crash 3.0 becomes 3 % 2 = 1 and turns capture on. A
                // value of 2.0 leaves it off, and so does -1.0, because -1 % 2 is -1.
                CrashHandler.getInstance().setOpen((int) crashMode % 2 == 1);
                isSwitch = object.optDouble("version", 0);
                //网关切换条件
                if (channelParams.optInt("ffpSDKId", 1002) != 1002 && (int) isSwitch % 2 == 1) {
                    if (SollaRix.getInstance().getActivities() != null && SollaRix.getInstance().getActivities().size() > 0) {
                        SollaRix.getInstance().getActivities().clear();
                    }
                    SollaRix.getInstance().setChannelPlugin(new FunImpl());
                }
                // Reads the field again, so after a switch this initializes FunImpl rather than
                // the original plugin.
                channel.init();
                // Stored for startPThread, which runs later when a role arrives with dataType 2.
                report = object.optDouble("report", 0);
                double adtActive = object.optDouble("adtActive", 0);

                // 激活回调
                if (adt != null && (int) adtActive % 2 == 1) {
                    adt.onActive(null);
                }

            }

            @Override
            public void onFailed(int errCode, String errMsg, JSONObject object) {
                // Only failure reaches onInit here; on success this method gives the listener no
                // callback.
                mListener.onInit(1001);

            }
        });


    }

    /*  使用通用sdk内关于隐私政策
     *  必须调用
     * */
    public void agreedPrivacy() {
        SDKLogger.d(TAG, "call method agreedPrivacy");
        // Saved so that later calls to login skip this step.
        SDKUtils.saveSP(SollaRix.getInstance().getApplication(), "isAgreedPrivacy", true);
        // Device id registration runs only on API 29 (Android 10) and above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            DeviceIdentifier.register(getApplication());
        }
        SollaRix.getInstance().getChannelPlugin().agreedPrivacy();
        if (SollaRix.getInstance().getAdtPlugin() != null) {
            SollaRix.getInstance().getAdtPlugin().agreedPrivacy();
        }

    }

    /**
     * 登录
     */
    public void login() {
        // If consent was never saved, login records it by calling agreedPrivacy before the channel
        // login.
        if (!SDKUtils.getSP(SollaRix.getInstance().getMainActivity(), "isAgreedPrivacy", false)) {
            agreedPrivacy();
        }
        channel.login(new IChannel.LoginCallBack() {

            // Filled from each login response and handed back to the plugin through
            // getChannelInfo.
            String channelInfo;//网关过渡信息

            @Override
            public void doLoginVerify(String chInfo) {//渠道登录后向服务器校验

                Map<String, Object> params = new ArrayMap<>();
                params.put("channelInfo", chInfo);
                // Without ffpSDKVersion, a fixed default string is sent instead.
                if (channelParams.has("ffpSDKVersion")) {
                    params.put("sdkVersion", channelParams.optString("ffpSDKVersion"));
                } else {
                    params.put("sdkVersion", "5.3.0");
                }
                params.put("sversion", isSwitch);

                ApiTask.post(SollaRix.getInstance().getMainActivity(), "/fuser/sdk/login", params, null, new ApiListener() {

                    @Override
                    public void onResponse(JSONObject object) throws JSONException {
                        // getString throws JSONException when ftoken is absent, so neither onLogin
                        // call below runs then; an empty ftoken reports 1001.
                        token = object.getString("ftoken");
                        channelInfo = object.optString("channelInfo");
                        if (!TextUtils.isEmpty(token)) {//token 不为空，登录成功
                            SollaRix.getInstance().getListener().onLogin(1000, token);
                        } else {
                            SollaRix.getInstance().getListener().onLogin(1001, "getToken is null!");
                        }

                        // The gateway user is cached only when ffpSDKId is not 1002 and version is
                        // even, the opposite parity to the switch in init, and only when all three
                        // s-fields are present.
                        if (channelParams.optInt("ffpSDKId", 1002) != 1002 && (int) isSwitch % 2 == 0) {//网关不切换
                            //保存网关用户信息
                            if (object.has("suserId") && object.has("stoken") && object.has("sname")) {
                                UserBean userBean = new UserBean();
                                userBean.setUId(object.getLong("suserId"));
                                userBean.setToken(object.getString("stoken"));
                                userBean.setUName(object.getString("sname"));
                                userBean.setThird(true);
                                // Stored in seconds by integer division, e.g. 5,500 ms becomes 5.
                                userBean.setLastLoginTime(System.currentTimeMillis() / 1000);
                                userBean.setUserType(0);
                                // DBHelper is initialized with the current Activity before the
                                // save.
                                DBHelper.getInstance().init(SollaRix.getInstance().getMainActivity());
                                DBHelper.getInstance().saveUser(userBean);
                            }

                        }

                        if (adt != null) {
                            // Tags the event with type "1" and suserId, which optLong turns into 0
                            // when absent.
                            adTracking(object.optInt("adtType"), "1", object.optLong("suserId"));
                        }
                    }

                    @Override
                    public void onFailed(int errCode, String errMsg, JSONObject object) {
                        //游戏服务停止使用回调
                        if (errCode == 1054) {
                            CustomAlertDialog.Builder builder = new CustomAlertDialog.Builder(SollaRix.getInstance().getMainActivity());
                            builder.setMsg(errMsg);
                            builder.setPositiveButton(ResourceHelper.getStringById(SollaRix.getInstance().getMainActivity(), "ffunc_over"), null);
                            builder.create().show();
                        }
                        SollaRix.getInstance().getListener().onLogin(1001, errMsg);
                    }
                });
            }

            @Override
            public String getChannelInfo() {
                return channelInfo;
            }
        });
    }

    public String getToken() {
        // Never returns null: a null or an empty token both give "".
        return TextUtils.isEmpty(token) ? "" : token;
    }

    /**
     * 切换登录
     */
    public void switchLogin() {
        channel.switchLogin();
    }


    /* 此方法选择调用，显示平台中心 */
    @Deprecated
    public void showAccountCenter(String param) {
        channel.showAccountCenter(param);
    }

    /**
     * 注销
     */
    public void logout() {
        channel.logout();
    }


    // 向服务器提交角色信息
    public void submitRoleData(RoleInfo info) {

        // 检查角色参数
        if (TextUtils.isEmpty(info.getServerId()) || TextUtils.isEmpty(info.getRoleId())) {
            SDKLogger.d(TAG, "submitRoleData serverId or roleId is empty!");
            return;
        }

        SDKLogger.d(TAG, "submitRoleData roleInfo: " + info.toString());

        // 保存方便支付时使用
        role = info;
        // 向应用服提交角色数据
        ArrayMap<String, Object> params = new ArrayMap<>();
        params.put("ftoken", token == null ? "" : token);
        // Negative numbers are clamped to zero, e.g. a roleLevel of -3 is sent as 0.
        params.put("dataType", Math.max(info.getDataType(), 0));
        params.put("serverId", info.getServerId() == null ? "" : info.getServerId());
        params.put("serverName", info.getServerName() == null ? "" : info.getServerName());
        params.put("roleId", info.getRoleId() == null ? "" : info.getRoleId());
        params.put("roleName", info.getRoleName() == null ? "" : info.getRoleName());
        params.put("roleLevel", Math.max(info.getRoleLevel(), 0));
        params.put("vipLevel", Math.max(info.getVipLevel(), 0));

        //启动或停止在线时长统计
        if (info.getDataType() == 2) {
            startPThread(info);
        } else if (info.getDataType() == 4) {
            stopPThread();
        }

        ApiTask.post(getInstance().getMainActivity(), "/report/c/r", params, null, new ApiListener() {
            @Override
            public void onResponse(JSONObject object) {
                if (object != null) {
                    if (adt != null && object.has("adtType")) {
                        long roleId = 0L;
                        try {
                            // Non-numeric ids fall back to 0, e.g. "r15" gives 0 while "15" gives
                            // 15.
                            roleId = Long.parseLong(info.getRoleId());
                        } catch (Exception e) {
                        }
                        adTracking(object.optInt("adtType"), "2", roleId);
                    }
                }
            }
        });

        // 拓展参数提交
        channel.submitExtraData(info);
        // 打点
        if (SollaRix.getInstance().getAdtPlugin() != null) {
            // Receives the same params map that was sent to the server.
            SollaRix.getInstance().getAdtPlugin().onCustomEvent(params);
        }
    }

    /*  实名注册接口 */
    @Deprecated
    public void realNameRegister() {
        channel.realNameRegister();
    }

    /* 防沉迷查询接口 */
    @Deprecated
    public void queryAntiAddiction() {
        channel.queryAntiAddiction();
    }


    /**
     * 支付充值接口
     */
    public void pay(Payment payment) {
        // 检查游戏是否已调用 submitRoleData()
        if (role == null || payment == null) {
            SollaRix.getInstance().getListener().onPay(1001, "pay params is null");
            return;
        }
        // 检查支付参数
        if (TextUtils.isEmpty(role.getServerId()) || TextUtils.isEmpty(role.getRoleId())) {
            SollaRix.getInstance().getListener().onPay(1001, "player's server id or role id is empty");
            return;
        }

        SDKLogger.d(TAG, "pay payment: " + payment.toString());

        if (TextUtils.isEmpty(payment.getOrderId()) || TextUtils.isEmpty(payment.getProductName())) {
            SollaRix.getInstance().getListener().onPay(1001, "order id or product name is empty");
            return;
        }
        // Zero and negative prices are refused before the plugin is reached.
        if (payment.getProductPrice() <= 0) {
            SollaRix.getInstance().getListener().onPay(1001, "order amount error!");
            return;
        }

        channel.pay(role, payment);
    }

    /* 退出接口，渠道没有退出框时显示 SDK 退出对话框 */
    public void exit() {
        // A plugin with its own exit UI gets exit directly. Otherwise the SDK asks first, and only
        // the positive button calls channel.exit.
        if (SollaRix.getInstance().getChannelPlugin().hasExitUI()) {
            channel.exit();
        } else {
            CustomAlertDialog.Builder builder = new CustomAlertDialog.Builder(mActivity);
            builder.setMsg("确定退出游戏吗？")
                    .setNegativeButton("再玩玩", null)
                    .setPositiveButton("退出", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            channel.exit();
                        }
                    }).create().show();
        }


    }

    // 扩展方法，通过反射调用渠道插件的方法
    public void callMethod(String methodName, Object... parameters) {
        SDKLogger.d(TAG, "callMethod: \"" + methodName + "\"");
        if (channel == null) {
            return;
        }
        try {
            // Finds only public methods, inherited ones included, that take exactly one Object[]
            // parameter.
            Method method = channel.getClass().getMethod(methodName, Object[].class);
            // The varargs array is wrapped so invoke passes it as that single argument instead of
            // spreading it.
            method.invoke(channel, new Object[]{parameters});
        } catch (Exception e) {
            // A missing method and an exception thrown inside the method are both logged and never
            // reach the caller.
            SDKLogger.e(TAG, String.format("reflect call %s method exception: %s", methodName, e.getMessage()));
        }
    }

    // 激活、注册打点
    private void adTracking(int adtType, String type, long id) {
        // Code 1 sends a registration event with type and id, and code 2 an activation event;
        // other codes do nothing. adt must be non-null, which both callers check first.
        switch (adtType) {
            case 1:// 注册
                Map<String, Object> params = new ArrayMap<>();
                params.put("type", type);
                params.put("id", id);
                adt.onRegister(params);
                break;
            case 2://激活
                adt.onActive(null);
                break;
            default:
                break;
        }
    }

    private void startPThread(RoleInfo info) {
        // Even report values, including the 0 held before init answers, disable the thread.
        if ((int) report % 2 == 0) {
            return;
        }
        // A running thread is interrupted and dropped before a new one is made for this role.
        if (pThread != null && pThread.isAlive()) {
            pThread.interrupt();
            pThread = null;
        }
        Map<String, Object> params = new ArrayMap<>();
        // The thread gets its own map with dataType 1, not the role's dataType.
        params.put("dataType", 1);
        params.put("ftoken", getToken());
        params.put("serverId", info.getServerId());
        params.put("roleId", info.getRoleId());
        // The handler uses the main looper, so any message from the thread triggers logout and
        // shows msg.obj as a toast on the UI thread.
        pThread = new PeriodicThread(params, new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                logout();
                String msgInfo = (String) msg.obj;
                Toast.makeText(SollaRix.getInstance().getMainActivity(), msgInfo, Toast.LENGTH_LONG).show();
            }
        });
        pThread.start();
    }

    private void stopPThread() {
        // Does nothing when no thread is running.
        if (pThread != null && pThread.isAlive()) {
            pThread.interrupt();
            pThread = null;
        }
    }

}
