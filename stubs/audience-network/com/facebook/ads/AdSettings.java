// Stand-in for Audience Network (an ad service that is not rebuilt here): no ads are fetched or shown.
package com.facebook.ads;

import java.util.List;

public class AdSettings {
    // Every answer of the stand-in is a test answer, so the devices change nothing.
    public static void addTestDevices(List<String> devices) {
    }
}
