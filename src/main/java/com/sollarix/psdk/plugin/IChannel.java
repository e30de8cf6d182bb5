package com.sollarix.psdk.plugin;

import com.sollarix.psdk.bean.Payment;
import com.sollarix.psdk.bean.RoleInfo;

import java.util.Map;

/**
 * A channel plugin that SollaRix routes through.
 */
public interface IChannel {

    Map<String, Object> getInitParams();

    void init();

    void agreedPrivacy();

    void login(LoginCallBack callBack);

    void switchLogin();

    void showAccountCenter(String param);

    void logout();

    void submitExtraData(RoleInfo info);

    void realNameRegister();

    void queryAntiAddiction();

    void pay(RoleInfo role, Payment payment);

    boolean hasExitUI();

    void exit();

    /**
     * After the channel's own login, the plugin hands its result to doLoginVerify for the server
     * check.
     */
    interface LoginCallBack {
        void doLoginVerify(String channelInfo);

        String getChannelInfo();
    }
}
