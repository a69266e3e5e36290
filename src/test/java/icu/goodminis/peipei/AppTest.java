/*
 * Drives the plugin through the JavaScript interface the web page uses. Each test posts a JSON
 * message to androidBridge, runs every looper, and reads the last script evaluated in the WebView,
 * which carries the plugin's reply. The WeChat helper installs the app and sends auth answers, so
 * the tests cover install detection, a successful login and each rejection message.
 */
package icu.goodminis.peipei;

import static com.tencent.mm.opensdk.modelbase.BaseResp.ErrCode.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Looper;

import com.getcapacitor.Bridge;
import com.getcapacitor.MessageHandler;
import com.tencent.mm.WeChat;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

/** Calls the Wechat plugin as the web side does; ' stands for " in JSON. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {
    private Bridge bridge;
    /**
     * Incremented before each message, so ids start at 1 and stay unique within a test.
     */
    private int callbackId;

    @Before
    public void start() {
        // A WebView package with a version is set before MainActivity is built, since the bridge
        // is created during setup.
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "120.0";
        ShadowWebView.setCurrentWebViewPackage(webView);
        bridge = Robolectric.buildActivity(MainActivity.class).setup().get().getBridge();
    }

    /**
     * The options text and the message itself are posted with their single quotes unchanged; only
     * assertAnswer converts them.
     */
    private String call(String method, String options) {
        ((MessageHandler) shadowOf(bridge.getWebView()).getJavascriptInterface("androidBridge")).postMessage(
            "{'callbackId':'" + ++callbackId + "','pluginId':'Wechat','methodName':'"
                + method + "','options':" + options + "}");
        // If nothing new was evaluated, this returns the previous reply again, which loginRejects
        // relies on after a settled call.
        return answer();
    }

    private String answer() {
        // Other loopers are idled first so that work they post to the main thread is then run when
        // the main looper idles.
        ShadowLooper.getAllLoopers().forEach(looper -> shadowOf(looper).idle());
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(bridge.getWebView()).getLastEvaluatedJavascript();
    }

    private static void assertAnswer(String script, String part) {
        // The whole script is the failure message, so a mismatch shows the actual reply.
        assertTrue(script, script.contains(part.replace('\'', '"')));
    }

    @Test
    public void startsWithWechatPlugin() {
        assertAnswer(call("isInstalled", "{'appId':''}"), "'success':true,'data':{'installed':false}");
    }

    @Test
    public void isInstalledSeesWeChat() throws Exception {
        assertAnswer(call("isInstalled", "{'appId':'wx1'}"), "{'installed':false}");
        WeChat.install();
        assertAnswer(call("isInstalled", "{'appId':'wx1'}"), "{'installed':true}");
    }

    @Test
    public void loginResolvesCodeAndState() throws Exception {
        WeChat.install();
        // Opening WeChat starts an activity, which WeChat.answer takes as the request, so the
        // state s1 is echoed back.
        call("login", "{'appId':'wx1','state':'s1'}");
        WeChat.answer("c1", ERR_OK);
        assertAnswer(answer(), "'data':{'code':'c1','state':'s1'}");
    }

    @Test
    public void loginRejects() throws Exception {
        assertAnswer(call("login", "{'appId':''}"), "'message':'missing-appid'");
        assertAnswer(call("login", "{'appId':'wx1'}"), "'message':'open-failed'");
        WeChat.install();
        call("login", "{'appId':'wx1'}");
        // A second login while the first waits yields the replaced rejection.
        assertAnswer(call("login", "{'appId':'wx1'}"), "'message':'replaced'");
        WeChat.answer(null, ERR_USER_CANCEL);
        String settled = answer();
        assertAnswer(settled, "'message':'cancel'");
        // An answer after its call was settled changes nothing.
        WeChat.answer("c7", ERR_OK);
        // The late answer leaves the last evaluated script as it was.
        assertEquals(settled, answer());
        call("login", "{'appId':'wx1'}");
        WeChat.answer(null, ERR_SENT_FAILED);
        // The error code is appended after "wechat-", so ERR_SENT_FAILED, -3, gives a double dash.
        assertAnswer(answer(), "'message':'wechat--3'");
    }
}
