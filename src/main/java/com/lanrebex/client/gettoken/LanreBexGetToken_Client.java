/*
 * Gets an access token for the calling app by launching an external login activity, then hands the
 * token back as an activity result. onCreate takes any token and expiry from the launching intent
 * and reads consumer_key and callback_uri from this activity's manifest meta-data. If no token
 * arrived, it starts the login component with those values and this app's package name. onStart
 * returns the token with result code 88888888 once the static token is set, or finishes after a
 * second start without one.
 */
package com.lanrebex.client.gettoken;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

public class LanreBexGetToken_Client extends Activity {

    /**
     * Static, so a token stored by one instance stays visible to later instances of this activity.
     */
    public static String token;
    private String callback_uri;
    private String consumer_key;
    private String appPackage;
    public static String expired_in;
    /**
     * Counts onStart calls made without a token.
     */
    private int startCount = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        expired_in = getIntent().getStringExtra("expired_in");
        token = getIntent().getStringExtra("token");
        appPackage = getPackage();
        Log.e("bao", appPackage);
        // Must run before startLogin, because the login intent carries consumer_key and
        // callback_uri.
        getMessage();
        if (token == null) {
            startLogin();
        }
    }

    private String getPackage() {
        // Stays empty if the lookup fails.
        String pack = "";
        try {
            PackageManager manager = this.getPackageManager();
            PackageInfo info = manager.getPackageInfo(
                    this.getPackageName(), 0);
            pack = info.packageName;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return pack;
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (token != null) {
            Intent intent = new Intent();
            intent.putExtra("token", token);
            intent.putExtra("expired_in", expired_in);
            // The result code 88888888 tells the caller that the intent holds token and
            // expired_in.
            this.setResult(88888888, intent);
            finish();
        } else {
            // The second start without a token means the login screen returned nothing
            startCount++;
            // The first tokenless start follows onCreate, so a second one means the user came back
            // from login without a token.
            if (startCount == 2) {
                finish();
            }
        }
    }

    private void startLogin() {
        try {
            ComponentName componentName = new ComponentName(
                    "com.innjoo.innjoologin",
                    "com.inncloudthirdpartylanding.ThirdPartyLanding");
            Intent intent = new Intent();
            Bundle bundle = new Bundle();
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            bundle.putString("consumer_key", consumer_key);
            bundle.putString("callback_uri", callback_uri);
            bundle.putString("package", appPackage);
            intent.putExtras(bundle);
            intent.setComponent(componentName);
            startActivity(intent);
        } catch (Exception ex) {
            String exceptionInfo = ex.getMessage().substring(0, 6);
            // Only failures whose message starts with "Unable" show the install hint, but every
            // failure finishes the activity.
            if ("Unable".equals(exceptionInfo)) {
                Toast.makeText(this,
                        "Please install Lanrebex",
                        Toast.LENGTH_LONG)
                        .show();
            }
            this.finish();
            ex.printStackTrace();
        }
    }

    public void getMessage() {
        try {
            ActivityInfo appInfo = this.getPackageManager()
                    .getActivityInfo(this.getComponentName(),
                            PackageManager.GET_META_DATA);
            consumer_key = appInfo.metaData.getString("consumer_key");
            callback_uri = appInfo.metaData.getString("callback_uri");
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }
}
