package com.cyderia.archive;

import android.provider.Settings;

import com.cyderia.archive.host.LicenceServer;
import com.cyderia.archive.host.UnpaidBilling;

import org.robolectric.RuntimeEnvironment;

/** The host's part that the tests and the start share: the device id, Myket and the licence server. */
final class Host {
    static void phone() throws Exception {
        // Every phone has an ANDROID_ID; Robolectric gives none.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "5f3a9c01d2e4b768");
        UnpaidBilling.register(RuntimeEnvironment.getApplication());
        LicenceServer.start();
    }
}
