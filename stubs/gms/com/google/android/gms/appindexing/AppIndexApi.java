// Stand-in for Google Play services, used so the app runs without the Play services app.
package com.google.android.gms.appindexing;

import com.google.android.gms.common.api.GoogleApiClient;

/** Nothing is indexed; the last action started and ended are only recorded. */
public class AppIndexApi {

    Action lastStarted;
    Action lastEnded;

    AppIndexApi() {
    }

    public void start(GoogleApiClient client, Action action) {
        lastStarted = action;
    }

    public void end(GoogleApiClient client, Action action) {
        lastEnded = action;
    }
}
