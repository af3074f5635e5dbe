/*
 * Checks the query string the ad SDK's connect builds: without a channel and without the
 * phone-state permission it still starts with app_code, the encoded secret and udid, in that
 * order. With a channel, channel_id sits between the secret and udid, and the app's package name
 * is carried too.
 */
package com.valvalix.mean;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class QuMiConnectCoreTest {

    @Test
    public void urlParamsCarryTheAppCodeSecretAndTheChannelWhenGiven() {
        Context context = RuntimeEnvironment.getApplication();
        // without the phone state permission the device's ids are not read, and the connect still goes out
        TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setReadPhoneStatePermission(false);
        // The space in "secret 1" comes back as %20, so the values are URL-encoded.
        QuMiConnect.ConnectQuMi(context, "app-1", "secret 1");
        String params = QuMiConnectCore.getURLParams();
        assertTrue(params, params.startsWith("app_code=app-1&app_secretkey=secret%201&udid="));
        assertFalse(params, params.contains("channel_id"));
        // The permission is granted again so that the second connect below runs with it.
        shadowOf(telephony).setReadPhoneStatePermission(true);

        QuMiConnectCore.requestQuMiConnect(context, "app-2", "secret-2", "channel 7");
        params = QuMiConnectCore.getURLParams();
        assertTrue(params, params.startsWith("app_code=app-2&app_secretkey=secret-2&channel_id=channel%207&udid="));
        assertTrue(params, params.contains("&package_name=org.elnono.gobang.activity_eax&"));
    }
}
