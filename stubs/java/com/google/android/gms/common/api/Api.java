// Stand-in for Google Play services (not served for support-library apps): names an API for GoogleApiClient.Builder.addApi.
package com.google.android.gms.common.api;

public final class Api {
}
