// Stand-in for Google Play services, used so the app runs without the Play services app.
package com.google.android.gms.common.api;

public final class Api {
}
