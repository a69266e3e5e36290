/*
 * Runs WeChat login from JS and hands the result back through static state shared with the WeChat
 * entry activity. login keeps the JS call alive as the single pending call, records this plugin as
 * the instance and sends an auth request. When the entry activity calls onAuthFromEntry, finish
 * resolves that call with code and state or rejects it with a reason. One IWXAPI is cached and
 * reused while the app id stays the same.
 */
package icu.goodminis.peipei;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/**
 * Bridges to the WeChat Open SDK.
 *
 * The WeChat entry activity forwards the auth response via onAuthFromEntry(), which
 * resolves the JS call that launched this flow.
 */
@CapacitorPlugin(name = "Wechat")
public class WechatPlugin extends Plugin {

    private static WechatPlugin instance;
    private static PluginCall pending;
    private static IWXAPI api;
    private static String apiAppId = "";

    /** The most recently created IWXAPI, for handleIntent in the entry activity. */
    public static IWXAPI currentApiForEntry() {
        return api;
    }

    private IWXAPI apiFor(String appId) {
        // Switching app ids rebuilds the client, so after a call with "A" then "B",
        // currentApiForEntry returns the client registered for "B".
        if (api == null || !apiAppId.equals(appId)) {
            api = WXAPIFactory.createWXAPI(getContext(), appId, true);
            api.registerApp(appId);
            apiAppId = appId;
        }
        return api;
    }

    @PluginMethod
    public void isInstalled(PluginCall call) {
        String appId = call.getString("appId", "");
        JSObject ret = new JSObject();
        // An empty app id short-circuits to false without creating a client.
        ret.put("installed", !appId.isEmpty() && apiFor(appId).isWXAppInstalled());
        call.resolve(ret);
    }

    @PluginMethod
    public void login(PluginCall call) {
        String appId = call.getString("appId", "");
        if (appId.isEmpty()) {
            call.reject("missing-appid");
            return;
        }
        SendAuth.Req req = new SendAuth.Req();
        req.scope = "snsapi_userinfo";
        req.state = call.getString("state", "");

        // Only one login can wait at a time, so an earlier one is rejected with "replaced" and
        // released.
        if (pending != null) {
            pending.reject("replaced");
            bridge.releaseCall(pending);
        }
        // Keep-alive lets the call outlive this method until finish resolves it.
        call.setKeepAlive(true);
        pending = call;
        instance = this;

        // A false result means the request was not sent, so the call is rejected at once as
        // "open-failed".
        if (!apiFor(appId).sendReq(req)) {
            finish(null);
        }
    }

    /** Called by the WeChat entry activity with the SDK response forwarded from the WeChat callback. */
    public static void onAuthFromEntry(BaseResp resp) {
        WechatPlugin p = instance;
        if (p != null) {
            p.finish(resp);
        }
    }

    private void finish(BaseResp resp) {
        PluginCall call = pending;
        // Clearing pending first makes any later response find nothing to settle.
        pending = null;
        if (call == null) {
            return;
        }
        if (resp instanceof SendAuth.Resp && resp.errCode == BaseResp.ErrCode.ERR_OK) {
            SendAuth.Resp r = (SendAuth.Resp) resp;
            JSObject ret = new JSObject();
            ret.put("code", r.code);
            ret.put("state", r.state);
            call.resolve(ret);
        } else if (resp == null) {
            call.reject("open-failed");
        } else if (resp.errCode == BaseResp.ErrCode.ERR_USER_CANCEL
            || resp.errCode == BaseResp.ErrCode.ERR_AUTH_DENIED) {
            call.reject("cancel");
        } else {
            call.reject("wechat-" + resp.errCode);
        }
        // The call was kept alive, so it must be released here once settled.
        bridge.releaseCall(call);
    }
}
