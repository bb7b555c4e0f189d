/*
 * Holds a place parsed from JSON: an id, a name and an address, optional coordinates, a Google
 * place id and an optional GeoJSON point.
 */
package com.dorralia.raftr.api.entities;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

/**
 * A place. Java, because callers rely on platform nullability of its fields.
 */
public class Location implements Serializable {

    private int pk;
    private String name;
    private String address;
    /**
     * Boxed, so null means no coordinate rather than zero, since zero is itself a valid position.
     */
    private Double latitude;
    private Double longitude;
    @SerializedName("google_place_id")
    private String googlePlaceId;
    /**
     * A second form of the position, held apart from latitude and longitude; either form may be
     * absent.
     */
    private Geo geo;

    public int getPk() { return pk; }
    public String getName() { return name; }
    public String getAddress() { return address; }
    public Double getLatitude() { return latitude; }
    public Double getLongitude() { return longitude; }
    public String getGooglePlaceId() { return googlePlaceId; }
    public Geo getGeo() { return geo; }

    /** GeoJSON point: coordinates are longitude, latitude. */
    public static class Geo implements Serializable {
        private List<Double> coordinates;

        public List<Double> getCoordinates() { return coordinates; }
    }
}
