// Stand-in for Google Play services (not served for support-library apps): makes marker images.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public class BitmapDescriptorFactory {

    /**
     * Works without initialization here, unlike Play services, which throws until the maps library
     * is initialized.
     */
    public static BitmapDescriptor fromBitmap(Bitmap image) {
        return new BitmapDescriptor(image);
    }
}
