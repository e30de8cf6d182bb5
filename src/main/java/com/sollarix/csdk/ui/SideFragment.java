/*
 * Builds the floating-ball web panel each time its view is created. It inflates the layout by
 * resource name, adds a JavaScript-enabled WebView, and loads the url passed as the fragment's
 * tag, or the accountUrl argument when the tag is empty. The arguments bundle must hold accountUrl
 * and customerUrl before the panel is shown. The outside dismiss listener runs after the
 * framework's own dismiss handling.
 */
package com.sollarix.csdk.ui;

import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sollarix.csdk.contro.Floating;
import com.sollarix.utils.ResourceHelper;

/**
 * 浮球面板：显示以 tag 传入的网页（没有时为账号页）；标题“联系客服”打开客服页。
 */
public class SideFragment extends DialogFragment {

    private DialogInterface.OnDismissListener dismissListener;

    public void setOnDismissListener(DialogInterface.OnDismissListener listener) {
        dismissListener = listener;
    }

    /**
     * Returns false before the dialog exists as well as after it is hidden.
     */
    public boolean isShow() {
        return getDialog() != null && getDialog().isShowing();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(ResourceHelper.getIdByName(getActivity(), "layout", "ffunc_web_dialog"), container, false);
        TextView title = (TextView) root.findViewById(ResourceHelper.getIdByName(getActivity(), "id", "web_dia_title"));
        title.setText("联系客服");
        title.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the contact dialog with the customerUrl argument; this panel itself stays
                // open.
                Floating.getInstance().getContactDialog().show(getArguments().getString("customerUrl"));
            }
        });
        root.findViewById(ResourceHelper.getIdByName(getActivity(), "id", "web_dia_close")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        // Created in code, so a new WebView is made and the page reloaded whenever the view is
        // rebuilt.
        WebView webView = new WebView(getActivity());
        webView.getSettings().setJavaScriptEnabled(true);
        // A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
        // a browser app.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(TextUtils.isEmpty(getTag()) ? getArguments().getString("accountUrl") : getTag());
        ((LinearLayout) root.findViewById(ResourceHelper.getIdByName(getActivity(), "id", "web_dia_container"))).addView(webView,
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        return root;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (dismissListener != null) dismissListener.onDismiss(dialog);
    }
}
