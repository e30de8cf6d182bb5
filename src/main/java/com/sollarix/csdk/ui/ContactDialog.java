/*
 * A cancelable dialog that loads a page in a JavaScript-enabled WebView. When the page asks for a
 * file, the dialog starts a chooser activity and keeps the page's callback. onActivityResult,
 * called with the activity's result, answers that callback once with the picked Uri or null.
 */
package com.sollarix.csdk.ui;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * 联系客服：网页弹窗。The page may pick a file: the chooser's result comes back through
 * FunSDK.onActivityResult and is handed to the page.
 */
public class ContactDialog extends BaseDialog {

    /**
     * The request code of the chooser. Results with any other code are ignored.
     */
    public static final int REQUEST_FILE = 2001;
    private final Activity activity;
    private final WebView webView;
    private ValueCallback<Uri[]> fileCallback;

    public ContactDialog(Activity activity) {
        super(activity, true);
        this.activity = activity;
        setContentView("ffunc_web_dialog");
        ((TextView) view("web_dia_title")).setText("联系客服");
        view("web_dia_close").setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        webView = new WebView(activity);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient());
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback, FileChooserParams params) {
                // Kept until onActivityResult answers it, and replaced if the page asks again
                // first.
                fileCallback = callback;
                ContactDialog.this.activity.startActivityForResult(params.createIntent(), REQUEST_FILE);
                // Returning true tells the WebView that this client handles the chooser and will
                // answer the callback.
                return true;
            }
        });
        ((LinearLayout) view("web_dia_container")).addView(webView, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
    }

    public void show(String url) {
        // The page starts loading before the dialog shows. show(String) is the way to open this
        // dialog with a page.
        webView.loadUrl(url);
        super.show();
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_FILE || fileCallback == null) return;
        // A cancelled chooser, or one with no data, yields null, so the page receives null instead
        // of a list.
        Uri picked = resultCode == Activity.RESULT_OK && data != null ? data.getData() : null;
        fileCallback.onReceiveValue(picked == null ? null : new Uri[]{picked});
        // Cleared so that a later result with the same code does not answer an already-used
        // callback.
        fileCallback = null;
    }
}
