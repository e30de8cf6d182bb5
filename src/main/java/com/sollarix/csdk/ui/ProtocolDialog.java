/*
 * Shows an agreement page when a url is given, plus agree and deny buttons. Each button first
 * dismisses the dialog and then reports the choice to the single ReadCallBack.
 */
package com.sollarix.csdk.ui;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;

/**
 * 用户协议：协议页面（有地址时）与同意、拒绝两个按钮，不可取消。
 */
public class ProtocolDialog extends BaseDialog {

    public ProtocolDialog(Context context, String url, final ReadCallBack callBack) {
        super(context, false);
        setContentView("ffunc_protocol_dialog");
        WebView web = view("ffunc_proto_web");
        // A null or empty url hides the WebView instead of loading it, so only the buttons remain
        // to act on.
        if (TextUtils.isEmpty(url)) {
            web.setVisibility(View.GONE);
        } else {
            web.loadUrl(url);
        }
        view("ffunc_proto_agree").setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                callBack.agree();
            }
        });
        view("ffunc_proto_deny").setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                callBack.denial();
            }
        });
    }

    public interface ReadCallBack {
        void agree();

        void denial();
    }
}
