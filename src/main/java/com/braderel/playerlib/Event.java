/*
 * Carries one event's identity, time span, centre and radius, and the server that serves it. The
 * fields are boxed, so a key missing from the stored JSON reads back as null through its getter.
 * There are no setters, so an event changes only by building a new one.
 */
package com.braderel.playerlib;

/**
 * An event of the events server with the area around it. Gson stores and reads it; the field
 * names are the JSON keys. Times are local times written "yyyy-MM-dd HH:mm:ss".
 */
public class Event {
    private Integer id;
    private Integer radius;
    private String start_time;
    private String end_time;
    private Double latitude;
    private Double longitude;
    private String name;
    private String server_url;

    public Event(Integer id, Integer radius, String start_time, String end_time, Double latitude, Double longitude, String name, String server_url) {
        this.id = id;
        this.radius = radius;
        this.start_time = start_time;
        this.end_time = end_time;
        this.latitude = latitude;
        this.longitude = longitude;
        this.name = name;
        this.server_url = server_url;
    }

    public Integer getId() {
        return id;
    }

    /**
     * In metres.
     */
    public Integer getRadius() {
        return radius;
    }

    /**
     * Returned as stored; nothing here parses the time.
     */
    public String getStart_time() {
        return start_time;
    }

    public String getEnd_time() {
        return end_time;
    }

    public Double getLatitude() {
        return latitude;
    }

    public Double getLongitude() {
        return longitude;
    }

    public String getName() {
        return name;
    }

    public String getServer_url() {
        return server_url;
    }
}
