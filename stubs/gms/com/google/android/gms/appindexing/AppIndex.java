// Stand-in for Google Play services, used so the app runs without the Play services app.
package com.google.android.gms.appindexing;

import com.google.android.gms.common.api.Api;

public final class AppIndex {

    public static final Api API = new Api();

    public static final AppIndexApi AppIndexApi = new AppIndexApi();

    private AppIndex() {
    }
}
