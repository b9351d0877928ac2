/*
 * Hosts one WebView that loads a fixed page with JavaScript, DOM storage and cookies enabled, and
 * lets page scripts reach native code through a bridge named control. A page's file-chooser
 * request is stored in albumFileCallback. It then either asks for storage permission or opens the
 * image picker, and onRequestPermissionsResult or onActivityResult later delivers the chosen Uri
 * or an empty array. The WebViewClient installed in loadUrl hands payment-scheme URLs to other
 * apps through intents and reloads tenpay URLs with a Referer. Back presses step through WebView
 * history, and at the root a second press within two seconds ends the process.
 */
package com.ralteren.xjg

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.net.http.SslError
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.text.TextUtils
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.webkit.CookieManager
import android.webkit.CookieSyncManager
import android.webkit.JavascriptInterface
import android.webkit.SslErrorHandler
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat

import kotlinx.android.synthetic.main.activity_main.*

import java.util.HashMap

class MainActivity : AppCompatActivity() {
    /**
     * url is the start page loaded in onCreate; host is also the Referer that pay sends for URLs
     * outside the yunjingHost domain.
     */
    private val url = "https://h5.example"
    private val host = "https://h5.example"
    private val yunjingHost = "http://pay.icloudgames.cn"
    /**
     * Time in milliseconds of the last exit toast; starting at 0 makes the first back press always
     * fall outside the two-second window.
     */
    private var exitTime: Long = 0

    /**
     * Set by onShowFileChooser and read later by the permission and picker callbacks, which hand
     * the page its result and then null it.
     */
    private var albumFileCallback: ValueCallback<Array<Uri>>? = null
    private val REQUEST_CODE_PERMISSION = 1
    private var REQUEST_CODE_ALBUM: Int = 0


    @SuppressLint("SetJavaScriptEnabled", "ObsoleteSdkInt")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        webView.settings.javaScriptEnabled = true
        webView.settings.useWideViewPort = true
        webView.settings.loadWithOverviewMode = true
        webView.settings.allowFileAccess = true
        webView.settings.allowContentAccess = true
        //启用DOM存储
        webView.settings.domStorageEnabled = true
        //不使用缓存，始终从网络加载
        webView.settings.cacheMode = WebSettings.LOAD_NO_CACHE
        // A fixed user-agent string replaces the WebView default, so every request from the page
        // sends this value.
        webView.settings.userAgentString = "Android Mozilla/5.0 AppleWebKit/534.30 (KHTML, like Gecko) Version/4.0 Mobile Safari/534.30"
        webView.setWebChromeClient(object : WebChromeClient() {
            override fun onShowFileChooser(
                webView: WebView?,
                filePathCallback: ValueCallback<Array<Uri>>?,
                fileChooserParams: WebChromeClient.FileChooserParams?
            ): Boolean {
                // Kept so the answer can be delivered later, after the permission dialog or the
                // picker returns.
                albumFileCallback = filePathCallback
                if (ActivityCompat.checkSelfPermission(
                        this@MainActivity,
                        Manifest.permission.READ_EXTERNAL_STORAGE
                    ) != PackageManager.PERMISSION_GRANTED
                ) {
                    // 当前没有权限，申请相应权限
                    ActivityCompat.requestPermissions(
                        this@MainActivity,
                        arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE),
                        REQUEST_CODE_PERMISSION
                    )
                } else {
                    this@MainActivity.selectImage()
                }
                // Returning true tells the WebView the app will answer through filePathCallback.
                return true
            }
        })
        // 按浏览器兼容方式加载混合内容并接受第三方 Cookie
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.settings.mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE;
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }
        // CookieSyncManager must exist before syncCookie and removeCookie call its getInstance.
        CookieSyncManager.createInstance(this)
         CookieManager.getInstance().setAcceptCookie(true)
        // Exposes MyJsInterface to page scripts as window.control; only methods annotated with
        // JavascriptInterface can be called.
        webView.addJavascriptInterface(MyJsInterface(), "control")

        // loadUrl installs the WebViewClient before the first load, so payment routing applies
        // from the first page on.
        loadUrl(url)


        // Returns false when there is no history, so the back key falls through to onKeyDown's
        // exit handling.
        webView.setOnKeyListener(object : View.OnKeyListener {
            override fun onKey(v: View, keyCode: Int, event: KeyEvent): Boolean {
                // 判断是否按下返回键
                if (event.action == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK) {
                    // 判断WebView是否可以返回上一页
                    if (webView.canGoBack()) {
                        // 返回WebView的上一页
                        webView.goBack()
                        return true // 处理返回键事件
                    }
                }
                return false // 不处理返回键事件
            }
        })
    }

    /**
     * On success the selection comes from data.dataString when present, else from the first clip
     * item, since dataString is checked last and overwrites it; for example, one picked image
     * gives an array holding that single Uri.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == REQUEST_CODE_ALBUM) {
            if (albumFileCallback == null) {
                return
            }
            if (resultCode == RESULT_OK) {
                var results: Array<Uri>? = null
                var uri = data?.getData()
                // With no data Uri the page receives an empty selection.
                if (uri == null) {
                    albumFileCallback?.onReceiveValue(arrayOf())
                    return
                }
                val clipData = data?.clipData
                if (clipData != null && clipData.itemCount != 0) {
                    results = arrayOf<Uri>(clipData.getItemAt(0).uri)
                }
                val dataString = data?.dataString
                if (dataString != null) {
                    results = arrayOf<Uri>(Uri.parse(dataString))
                }
                if (results == null) {
                    albumFileCallback?.onReceiveValue(arrayOf())
                } else {
                    albumFileCallback?.onReceiveValue(results)
                }
            } else if (albumFileCallback != null) {
                // A cancelled picker still sends an empty array, so the page's file input is
                // released.
                albumFileCallback?.onReceiveValue(arrayOf())
            }
            albumFileCallback = null
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        if (requestCode == REQUEST_CODE_PERMISSION) {
            // Only the first grant result is checked, since exactly one permission was requested.
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // 授权成功，打开文件选择器
                selectImage()
            } else {
                // 授权失败，返回空结果
                albumFileCallback?.onReceiveValue(arrayOf())
                albumFileCallback = null
            }
        }
    }

    /**
     * ACTION_PICK on the external images collection returns a single image Uri in the result's
     * data.
     */
    private fun selectImage() {
        val i = Intent(Intent.ACTION_PICK)
        i.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*")
        startActivityForResult(i, REQUEST_CODE_ALBUM)
    }

    /**
     * Replaces the whole cookie store with the given cookies for url: all cookies are removed, the
     * string is split on ";" and each piece is set, then the store is persisted. For example,
     * "a=1; b=2" sets "a=1" and " b=2".
     */
    private fun syncCookie(url: String, cookies: String?) {
        removeCookie(applicationContext)
        if (!TextUtils.isEmpty(cookies)) {
            val trueCookies = cookies?.split(";")?.toTypedArray()
            if (trueCookies != null && trueCookies.isNotEmpty()) {
                for (cookie in trueCookies) {
                    CookieManager.getInstance().setCookie(url, cookie)

                }
            }
        }
        Log.e("kkk","***************************本地设置")

        // flush persists cookies on Lollipop and later; older versions sync through
        // CookieSyncManager.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            CookieManager.getInstance().flush()
        } else {
            CookieSyncManager.getInstance().sync()
        }
    }

    fun removeCookie(context: Context) {
        CookieManager.getInstance().removeAllCookie()
        CookieSyncManager.getInstance().sync()
    }

    private fun loadUrl(url: String) {
        webView.setWebViewClient(object : WebViewClient() {
            // Returning true keeps the WebView from loading the URL itself. The three patterns are
            // tested in order, so a URL that matches several goes to the first.
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                Log.e("jj",url)
                if (url.startsWith("alipays://platformapi/startapp")) {
                    startAlipay(url)
                    return true
                } else if(url.contains("weixin://wap/pay")){
                    startWeChatPay(url)
                    return true
                } else if(url.contains("wx.tenpay.com")){
                    pay(url)
                    return true
                }
                return false
            }

            override fun onReceivedError(
                view: WebView,
                errorCode: Int,
                description: String,
                failingUrl: String
            ) {
                // Load errors are only logged; the page stays as the WebView left it.
                Log.e("error",description)
            }

            override fun onReceivedSslError(
                webView: WebView,
                sslErrorHandler: SslErrorHandler,
                sslError: SslError
            ) {
                //证书错误时取消加载
                sslErrorHandler.cancel()
            }

            override fun onPageFinished(view: WebView, url: String) {
            }
        })
        webView.loadUrl(url)
    }

    private fun webViewLoadUrl(url: String) {
        webView.loadUrl(url)
        saveUrl(url)
    }

    /**
     * Stored under key "url" in the private preferences file "webview"; getSavedUrl returns null
     * until saveUrl has run.
     */
    private fun saveUrl(url: String) {
        val sharedPreferences = getSharedPreferences("webview", MODE_PRIVATE)
        val editor = sharedPreferences.edit()
        editor.putString("url", url)
        editor.apply()
    }

    private fun getSavedUrl(): String? {
        val sharedPreferences = getSharedPreferences("webview", MODE_PRIVATE)
        return sharedPreferences.getString("url", null)
    }


    /**
     * Loading is stopped and the WebView destroyed before super.onDestroy.
     */
    override fun onDestroy() {
        webView.stopLoading()
        webView.destroy()
        super.onDestroy()
    }

    /**
     * Parses the URL as an intent URI. Adding BROWSABLE and clearing component make the system
     * resolve the target by action and data alone, as a browser would. Any exception, including no
     * app to handle it, shows a toast.
     */
    private fun startAlipay(url: String){
        try {
            val intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME)
            intent.addCategory(Intent.CATEGORY_BROWSABLE)
            intent.component = null
            startActivity(intent)
        }catch (e:Exception){
            Toast.makeText(this,"跳转支付页面失败",Toast.LENGTH_SHORT).show()
        }
    }

    private fun startWeChatPay(url: String){
        try {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        }catch (e:Exception){
            Toast.makeText(this,"跳转支付页面失败",Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Reloads a tenpay URL so the request carries a Referer: yunjingHost when the URL contains
     * that domain, host otherwise. On releases 4.4.3 and 4.4.4 a script redirect is used instead,
     * inside a page whose base URL is that host.
     */
    private fun pay(url:String){
        var isIcloud=url.contains("pay.icloudgames.cn")
        if(Build.VERSION.RELEASE=="4.4.3"||Build.VERSION.RELEASE=="4.4.4"){
            webView.loadDataWithBaseURL(if(isIcloud) yunjingHost else host,"<script>window.location.href=\"${url}\";</script>","text/html","utf-8",null);
        }else{
            val map:MutableMap<String,String> =HashMap()
            map["Referer"] = if(isIcloud) yunjingHost else host;
            webView.loadUrl(url, map);
        }
    }

    /**
     * A back press within 2000 ms of the exit toast finishes and ends the process; otherwise it
     * goes back in history, or shows the toast and records the time. Example: toast at 10000,
     * press at 11500 gives 1500 and exits; a press at 12500 gives 2500 and shows the toast again.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_DOWN) {
            if ((System.currentTimeMillis() - exitTime) > 2000) {
                if (webView.canGoBack()) {
                    webView.goBack(); // goBack()表示返回WebView的上一页面
                } else {
                    Toast.makeText(
                        getApplicationContext(),
                        "再按一次退出程序", Toast.LENGTH_SHORT
                    ).show()
                    exitTime = System.currentTimeMillis();
                }
            } else {
                finish();
                System.exit(0);
            }
            // Back is consumed in every branch, so the default activity handling never runs for
            // it.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }


    /**
     * Page scripts call these methods as control.turnToRecharge(url); WebView runs them on a
     * background thread, not the UI thread.
     */
    inner class MyJsInterface {
        /**
         * 供js调用，用系统打开充值页面
         *
         * @param url 要打开的页面地址
         */
        @JavascriptInterface // 注意Android4.2 以上注册的方法都需要添加该注解，否则调用不到
        fun turnToRecharge(url: String) {
            // The URL from the page is opened with ACTION_VIEW; if no app resolves it, a toast is
            // shown instead.
            try {
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                startActivity(intent)
            }catch (e:Exception){
                Toast.makeText(this@MainActivity,"跳转支付页面失败",Toast.LENGTH_SHORT).show()
            }
        }

    }
}
