package icu.goodminis.peipei;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

/** Hosts the Capacitor web view and registers WechatPlugin before the bridge starts. */
public class MainActivity extends BridgeActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Must stay above super.onCreate; the bridge built there only knows plugins registered
        // beforehand.
        registerPlugin(WechatPlugin.class);
        super.onCreate(savedInstanceState);
    }
}
