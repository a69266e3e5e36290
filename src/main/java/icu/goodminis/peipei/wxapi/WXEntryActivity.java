/*
 * Receives the activity that WeChat starts with its reply and passes the intent to the API held by
 * WechatPlugin. handleIntent decodes the intent and reports it to this handler through onReq or
 * onResp, and each response goes to WechatPlugin.onAuthFromEntry.
 */
package icu.goodminis.peipei.wxapi;

import android.app.Activity;
import android.os.Bundle;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

import icu.goodminis.peipei.WechatPlugin;

/** Started by WeChat with its answer; forwards the response to WechatPlugin and finishes. */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        IWXAPI api = WechatPlugin.currentApiForEntry();
        // Without an API no login was started in this process, so the answer is dropped.
        if (api != null) {
            api.handleIntent(getIntent(), this);
        }
        // finish runs whether or not the intent was handled, so this activity never stays open.
        finish();
    }

    @Override
    public void onReq(BaseReq req) {}

    @Override
    public void onResp(BaseResp resp) {
        WechatPlugin.onAuthFromEntry(resp);
    }
}
