/*
 * An Application subclass that holds state shared across screens: the current location and
 * coordinates, distances, the chosen bus, station and destination, and several string lists. The
 * lists are picked by type keys. getList returns the live list itself, setList appends to it and
 * clearList empties it. The nearby-station list grows one map at a time.
 */
package com.dorvovo.bustime;

import android.app.Application;
import android.location.Location;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class StoredVariables extends Application {


    public Double latitude;
    public Double longitude;
    /**
     * Starts empty rather than null, so getStationId returns a non-null value until it is set.
     */
    private String stationId = "";

    /**
     * Both distances start at the same value, 999.0, until they are set.
     */
    public Double oldDistance = 999.0;
    public Double newDistance = 999.0;
    public List<String> busList = new ArrayList<>();

    public List<String> toList = new ArrayList<>();
    public List<String> fromList = new ArrayList<>();
    public Boolean isBusSaved = false;
    public Boolean isNearByListComplete = false;
    public Boolean verifiedBus = false;
    public String destination = "";
    public String busName = "";
    public String busFrom = "";
    public Location location = null;
    public List<String> stationList = new ArrayList<>();
    public ArrayList<HashMap<String, String>> NearByStationList = new ArrayList<>();


    public Double getLatitude() {
        return latitude;
    }

    public Location getLocation(){
        return location;
    }

    public void setLocation(Location locat){
        this.location = locat;
    }

    public void setLocationNull() { location = null; }

    public void setLatitude(Double lat) {
        this.latitude = lat;
    }

    public Double getLongitude() {
        return longitude;
    }

    public void setLongitude(Double log) {
        this.longitude = log;
    }

    public String getDestination() {
        return destination;
    }

    public void setDestination(String to) {
        this.destination = to;
    }

    public String getBusName() {
        return busName;
    }

    public void setBusName(String name) {
        this.busName = name;
    }

    public String getBusFrom() {
        return busFrom;
    }

    public void setBusFrom(String from) {
        this.busFrom = from;
    }

    public String getStationId() {
        return stationId;
    }

    public void setStationId(String id) {
        this.stationId = id;
    }

    /**
     * Maps "name", "list", "fromList" and "stationList" to their lists and returns the list
     * itself, so changes made by the caller change the stored state; any other key returns null.
     */
    public List getList(String type) {
        List list = null;
        switch (type) {
            case "name":
                list = busList;
                break;
            case "list":
                list = toList;
                break;
            case "fromList":
                list = fromList;
                break;
            case "stationList":
                list = stationList;
                break;

        }
        return list;
    }

    /**
     * Despite the setter name, this appends one station map to the list instead of replacing it.
     */
    public void setNearByStationList(HashMap<String, String> hashMap){
        NearByStationList.add(hashMap);
    }

    public ArrayList<HashMap<String,String>> getNearByStationList() {
        return NearByStationList;
    }

    /**
     * Appends the value to the list named by the key; an unknown key is silently ignored.
     */
    public void setList(String type, String value) {
        switch (type) {
            case "name":
                busList.add(value);
                break;
            case "list":
                toList.add(value);
                break;
            case "fromList":
                fromList.add(value);
                break;
            case "stationList":
                stationList.add(value);
                break;
        }
    }

    /**
     * Uses the same keys as getList; an unknown key clears nothing.
     */
    public void clearList(String type){
        switch (type) {
            case "name":
                busList.clear();
                break;
            case "list":
                toList.clear();
                break;
            case "fromList":
                fromList.clear();
                break;
            case "stationList":
                stationList.clear();
                break;
        }
    }
}
