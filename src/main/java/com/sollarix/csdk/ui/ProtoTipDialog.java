/*
 * Shows the ProtocolDialog with an empty url, which hides its page view.
 */
package com.sollarix.csdk.ui;

import android.app.Activity;

/**
 * 启动时的隐私政策提示，服务器协议地址尚未获取，只显示提示文字。
 */
public class ProtoTipDialog extends ProtocolDialog {

    public ProtoTipDialog(Activity activity, ReadCallBack callBack) {
        super(activity, "", callBack);
    }
}
