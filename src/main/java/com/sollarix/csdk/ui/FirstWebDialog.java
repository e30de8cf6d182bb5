/*
 * A ContactDialog with an empty title, opening a fixed URL given at construction whenever it is
 * shown.
 */
package com.sollarix.csdk.ui;

import android.app.Activity;
import android.widget.TextView;

/**
 * 创建角色后的活动弹窗：在网页弹窗中打开服务器给出的页面。
 */
public class FirstWebDialog extends ContactDialog {

    private final String url;

    public FirstWebDialog(Activity activity, String url) {
        super(activity);
        this.url = url;
        ((TextView) view("web_dia_title")).setText("");
    }

    @Override
    public void show() {
        show(url);
    }
}
