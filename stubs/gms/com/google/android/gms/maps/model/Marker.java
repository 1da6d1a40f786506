// Stand-in for Google Play services, used so the app runs without the Play services app.
package com.google.android.gms.maps.model;

public class Marker {

    private final String id;
    private final LatLng position;
    private final String title;
    private final String snippet;
    private final Runnable onChange;
    private boolean infoWindowShown;

    /** Made by GoogleMap; onChange is run when the marker's row needs redrawing. */
    public Marker(String id, MarkerOptions options, Runnable onChange) {
        this.id = id;
        this.position = options.position;
        this.title = options.title;
        this.snippet = options.snippet;
        this.onChange = onChange;
    }

    public String getId() {
        return id;
    }

    public LatLng getPosition() {
        return position;
    }

    public String getTitle() {
        return title;
    }

    public String getSnippet() {
        return snippet;
    }

    public void showInfoWindow() {
        infoWindowShown = true;
        onChange.run();
    }

    /** The row text in the map's list: title, snippet and position, one per line. */
    @Override
    public String toString() {
        StringBuilder text = new StringBuilder();
        if (title != null) {
            text.append(title).append('\n');
        }
        if (snippet != null) {
            text.append(snippet).append('\n');
        }
        if (position != null) {
            text.append('(').append(position.latitude).append(", ")
                    .append(position.longitude).append(')');
        }
        if (infoWindowShown) {
            text.append(" [info]");
        }
        return text.toString();
    }
}
