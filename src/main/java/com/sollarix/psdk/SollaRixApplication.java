package com.sollarix.psdk;

import android.app.Application;

import com.sollarix.psdk.plugin.FunImpl;
import com.sollarix.utils.SDKUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Gives SollaRix the application, the game and channel settings of the asset
 * sollarix/sollarix_config.json and the channel plugin before any activity starts.
 */
public class SollaRixApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        SollaRix sdk = SollaRix.getInstance();
        sdk.setApplication(this);
        try {
            JSONObject config = new JSONObject(SDKUtils.getAssetsFile(this, "sollarix/sollarix_config.json"));
            sdk.setGameId(config.getInt("gameId"));
            sdk.setChannelId(config.getInt("channelId"));
            sdk.setChannelParams(config.getJSONObject("channelParams"));
        } catch (JSONException e) {
            throw new IllegalStateException("sollarix_config.json is missing or invalid", e);
        }
        sdk.setChannelPlugin(new FunImpl());
    }
}
