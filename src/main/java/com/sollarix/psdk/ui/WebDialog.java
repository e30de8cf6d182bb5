/*
 * Shows a payment web page in a fixed-size dialog that the user cannot cancel, holding a WebView
 * built in code. A navigation whose URL does not start with "http" is treated as a payment-app
 * link: it is handed to the system through an ACTION_VIEW intent and sets a flag marking the
 * payment as started. When the dialog is dismissed, that flag decides the outcome: if set, the
 * order is polled on the server and reported to the SDK listener as 1000 or 1001; if not, it is
 * reported as cancelled with 1001. Page scripts can retitle, close or redirect the dialog through
 * the "android" JavaScript interface.
 */
package com.sollarix.psdk.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.util.ArrayMap;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.sollarix.csdk.ui.LineProgressBar;
import com.sollarix.psdk.SollaRix;
import com.sollarix.psdk.bean.Payment;
import com.sollarix.psdk.task.ApiListener;
import com.sollarix.psdk.task.ApiTask;
import com.sollarix.utils.ResourceHelper;
import com.sollarix.utils.SDKLogger;
import com.sollarix.utils.SDKUtils;

import java.util.Map;

import org.json.JSONObject;

public class WebDialog extends Dialog {
    private final static String TAG = WebDialog.class.getSimpleName();
    private Context mContext;
    private Payment payment;
    private String mainUrl;
    private WebView mWebView;
    private LineProgressBar linePB;
    private TextView title;
    /**
     * Set by toPayPage once a non-http link is opened and never reset, so every later dismissal of
     * this instance runs the order check.
     */
    private boolean payStarted;

    /**
     * The page starts loading in the constructor, before show(), so initView and initWebView must
     * run first to create mWebView and its clients.
     */
    public WebDialog(Context context, Payment payment, String mainUrl) {
        super(context);
        this.mContext = context;
        this.payment = payment;
        this.mainUrl = mainUrl;
        initView();
        initWebView();
        mWebView.loadUrl(this.mainUrl);
    }

    private void initView() {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        // Back presses and outside taps cannot close it, so it closes only through the close
        // button, backGame, toFloatWin or a direct dismiss(), and each of these runs the dismiss
        // listener.
        setCancelable(false);
        setContentView(ResourceHelper.getIdByName(mContext, "layout", "ffunc_web_dialog"));
        LinearLayout container = (LinearLayout) findViewById(ResourceHelper.getIdByName(mContext, "id", "web_dia_container"));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        // Built with the application context and added to the container at runtime, so the layout
        // needs no WebView of its own.
        mWebView = new WebView(mContext.getApplicationContext());
        mWebView.setLayoutParams(lp);
        container.addView(mWebView);

        linePB = (LineProgressBar) findViewById(ResourceHelper.getIdByName(mContext, "id", "web_dia_lpb"));
        linePB.setColor(ResourceHelper.getColorById(mContext, "ffunc_main_color"));
        linePB.setProgress(0);

        title = (TextView) findViewById(ResourceHelper.getIdByName(mContext, "id", "web_dia_title"));
        findViewById(ResourceHelper.getIdByName(mContext, "id", "web_dia_close")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
        // Runs on every dismissal path and is the only place a payment result is reported.
        setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                if (payStarted) {
                    Map<String, Object> request = new ArrayMap<>();
                    request.put("ftoken", SollaRix.getInstance().getToken());
                    request.put("orderNo", payment.getOrderId());
                    // Checks the order up to 3 times, one second apart, with no first delay. The
                    // first status 0 reports success; otherwise the last failure's message is
                    // reported.
                    ApiTask.poll(mContext, "/forder/sdk/check", request, new ApiListener() {
                        @Override
                        public void onResponse(JSONObject data) {
                            SDKLogger.d(TAG, payment.getOrderId() + " pay success");
                            // 1000 reports success with the order id, while the failure path below
                            // reports 1001 with the server or error message.
                            SollaRix.getInstance().getListener().onPay(1000, payment.getOrderId());

                            // When the response data has "adtPurchase" equal to 1, the order and
                            // product details go to the adt plugin's onPurchase, if that plugin
                            // exists.
                            if (data.optInt("adtPurchase", 0) == 1) {
                                Map<String, Object> info = new ArrayMap<>();
                                info.put("orderId", payment.getOrderId());
                                info.put("productId", payment.getProductId());
                                info.put("productName", payment.getProductName());
                                info.put("productPrice", payment.getProductPrice());
                                if (SollaRix.getInstance().getAdtPlugin() != null) {
                                    SollaRix.getInstance().getAdtPlugin().onPurchase(info);
                                }
                            }
                        }

                        @Override
                        public void onFailed(int status, String msg, JSONObject data) {
                            SDKLogger.d(TAG, payment.getOrderId() + " pay fail: " + msg);
                            SollaRix.getInstance().getListener().onPay(1001, msg);
                        }
                    }, 3, 1, 0);
                } else {
                    // No payment link was opened in this dialog, so 1001 is reported with a fixed
                    // cancellation message and the server is not asked.
                    SollaRix.getInstance().getListener().onPay(1001, "订单已取消");
                }
            }
        });
    }

    private void initWebView() {
        mWebView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
        mWebView.getSettings().setJavaScriptEnabled(true);
        // Page scripts reach ObjectJS as window.android; its methods run on a WebView thread,
        // which is why each one posts its work to the UI thread.
        mWebView.addJavascriptInterface(new ObjectJS(), "android");
        mWebView.getSettings().setDefaultTextEncodingName("UTF-8");// 设置默认为utf-8编码格式
        mWebView.getSettings().setSupportZoom(false);// 不支持缩放
        mWebView.getSettings().setBuiltInZoomControls(false);// 禁用内置缩放装置
        mWebView.getSettings().setDisplayZoomControls(false);// 是否显示缩放按钮
        mWebView.getSettings().setUseWideViewPort(true);// 将图片调整到适合webview的大小
        mWebView.getSettings().setLoadWithOverviewMode(true);// 缩放至屏幕的大小
        mWebView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        mWebView.setVerticalScrollBarEnabled(false);

        //缓存
        mWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

        //混合模式
        mWebView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);

        //文件访问
        mWebView.getSettings().setAllowFileAccess(false);
        mWebView.getSettings().setAllowFileAccessFromFileURLs(false);
        mWebView.getSettings().setAllowUniversalAccessFromFileURLs(false);

        //禁用越界滚动
        mWebView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        // Both shouldOverrideUrlLoading overloads go through toPayPage, so the String form and the
        // WebResourceRequest form give the same result; returning true stops the WebView from
        // loading the link itself.
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (toPayPage(url)) {
                    return  true;
                }
                return super.shouldOverrideUrlLoading(view, url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                String url = request.getUrl().toString();
                if (toPayPage(url)) {
                    return  true;
                }
                return super.shouldOverrideUrlLoading(view, request);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // The bar is coloured while a page loads and made transparent when it finishes,
                // which hides it without removing it.
                linePB.setColor(ResourceHelper.getColorById(mContext, "ffunc_main_color"));
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                linePB.setColor(Color.TRANSPARENT);
                super.onPageFinished(view, url);
            }
        });
        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // WebChromeClient reports progress from 0 to 100, which goes straight to the bar.
                linePB.setProgress(newProgress);
                super.onProgressChanged(view, newProgress);
            }
        });
    }

    /**
     * Centres the window and sizes it to 340 by 300 dp after super.show(), with the sizes
     * converted to pixels by dip2px.
     */
    @Override
    public void show() {
        super.show();
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.gravity = Gravity.CENTER;
        lp.width = SDKUtils.dip2px(mContext, 340);
        lp.height = SDKUtils.dip2px(mContext, 300);
        getWindow().setAttributes(lp);
    }

    /**
     * After super.dismiss(), the WebView is blanked, stripped of its clients, detached, cleared
     * and destroyed, and the field is set to null so a second dismiss skips this teardown. The
     * instance cannot show a page again afterwards.
     */
    @Override
    public void dismiss() {
        super.dismiss();
        if (mWebView != null) {
            mWebView.loadUrl("about:blank");
            mWebView.stopLoading();
            mWebView.setWebChromeClient(null);
            mWebView.setWebViewClient(null);
            mWebView.removeAllViews();
            if (mWebView.getParent() != null) {
                ((ViewGroup) mWebView.getParent()).removeView(mWebView);
            }
            mWebView.setTag(null);
            mWebView.clearHistory();
            mWebView.clearFormData();
            mWebView.clearCache(true);
            mWebView.destroy();
            mWebView = null;
        }
    }

    /**
     * Any URL not starting with "http", such as a custom app scheme, marks the payment as started
     * and shows the in-progress title before launching. If no app can handle it, a toast asks the
     * user to install the client, and the link is still consumed by returning true.
     */
    private boolean toPayPage(String url) {
        SDKLogger.d(TAG, "webview url: " + url);
        if (!url.startsWith("http")) {
            // Set before the launch, so the order check runs on dismissal even if the launch
            // fails.
            payStarted = true;
            title.setText("支付进行中...");
            try {
                mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            } catch(Exception e) {
                Toast.makeText(mContext, "请先安装客户端后再支付！", Toast.LENGTH_LONG).show();
            }
            return true;
        }
        return false;
    }

    /**
     * Each method casts mContext to Activity, so the dialog must be created with an Activity
     * context for these calls to work.
     */
    class ObjectJS {
        @JavascriptInterface
        public void inBackPage() {
            // Clears the title when the page reports it has reached the payment result page.
            SDKLogger.d(TAG, "in pay feedback page");
            ((Activity) mContext).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    title.setText("");
                }
            });
        }

        @JavascriptInterface
        public void backGame() {
            ((Activity) mContext).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    dismiss();
                }
            });
        }

        @JavascriptInterface
        public void setTitle(final String sTitle) {
            ((Activity) mContext).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    title.setText(sTitle);
                }
            });
        }
        @JavascriptInterface
        public void toFloatWin(final String param) {
            ((Activity) mContext).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    dismiss();
                    // The dialog is dismissed first, which runs the order check or the cancel
                    // report, and then the channel plugin's account centre opens with the
                    // parameter from the page.
                    SollaRix.getInstance().getChannelPlugin().showAccountCenter(param);
                }
            });
        }
    }
}
