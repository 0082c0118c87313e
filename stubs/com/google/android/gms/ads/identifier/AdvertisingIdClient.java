package com.google.android.gms.ads.identifier;

import android.content.Context;

import java.io.IOException;

/**
 * Stand-in for Google Play services' advertising-ID client (ad services are not part of this
 * project): no advertising id is available, so the lookup fails as it does on a device without
 * Play services.
 */
public class AdvertisingIdClient {
    public static final class Info {
        public String getId() {
            return null;
        }
    }

    public static Info getAdvertisingIdInfo(Context context) throws IOException {
        throw new IOException("No advertising id: Google Play services are not available");
    }
}
