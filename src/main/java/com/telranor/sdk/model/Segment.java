package com.telranor.sdk.model;

/**
 * Gson model of a segment of the organization.
 */
public class Segment {
}
