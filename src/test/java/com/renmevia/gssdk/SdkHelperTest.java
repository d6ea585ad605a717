package com.renmevia.gssdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;

import com.renmevia.u1.Launch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.net.InetAddress;
import java.util.Locale;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class SdkHelperTest {

    @Test
    public void gameReadsTheDeviceFacts() {
        Launch.start(new Intent());
        assertEquals("com.renmevia.u1", SdkHelper.getBundleID());
        assertEquals(Locale.getDefault().getCountry(), SdkHelper.getCountryIso());
        assertEquals(Locale.getDefault().getDisplayCountry(), SdkHelper.getCountryName());
        assertEquals(Locale.getDefault().toString(), SdkHelper.getLanguageString());
        assertEquals(Build.MANUFACTURER, SdkHelper.getManufacturer());
        assertEquals(Build.MODEL, SdkHelper.getModel());
        assertEquals(Build.PRODUCT, SdkHelper.getProduct());
        assertEquals(Build.VERSION.RELEASE, SdkHelper.getOSVer());
        assertEquals(TimeZone.getDefault().getRawOffset() / 3600000, SdkHelper.getTimezoneRawOffset());
        assertEquals(Build.SUPPORTED_64_BIT_ABIS.length > 0, SdkHelper.is64Bit());
        assertFalse(SdkHelper.isRoot());
        assertEquals("", SdkHelper.getNetworkOperatorName());
        assertTrue(SdkHelper.getScreenWidth() > 0 && SdkHelper.getScreenHeight() > 0);
    }

    @Test
    public void udidIsMadeOnceAndKept() {
        Launch.start(new Intent());
        String udid = SdkHelper.getUDID();
        assertEquals(36, udid.length());
        assertEquals(udid, SdkHelper.getUDID());
        assertEquals(udid, SdkHelper.generateUDID(1, "md5"));
    }

    @Test
    public void networkInfoFallsBackUntilANetworkIsThere() throws Exception {
        Launch.start(new Intent());
        Context app = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        assertEquals(0, SdkHelper.getNetworkType());
        assertEquals("127.0.0.1", SdkHelper.getIpAddress());
        assertEquals("02:00:00:00:00:00", SdkHelper.getMacAddress());

        // Not kept while no network was found: asked again once Wi-Fi is up.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wifi.getConnectionInfo();
        shadowOf(info).setInetAddress(InetAddress.getByName("127.0.0.2"));
        shadowOf(info).setBSSID("aa:bb:cc:dd:ee:ff");
        shadowOf(wifi).setConnectionInfo(info);
        assertEquals(1, SdkHelper.getNetworkType());
        assertEquals("127.0.0.2", SdkHelper.getIpAddress());
        assertEquals("aa:bb:cc:dd:ee:ff", SdkHelper.getMacAddress());
    }
}
