/*
 * Mutable slot of three strings, each with a setter; nothing here parses or validates dateTime.
 */
package cn.madeapps.android.library.movingdoctor.entity;

/** An appointment slot: day ("yyyy-MM-dd"), weekday and half day; sent as JSON. */
public class WhatTime {
    private String dateTime;
    /**
     * Set independently of dateTime, so nothing here keeps the weekday consistent with the date.
     */
    private String week;
    /**
     * A free string; no set of allowed values is enforced.
     */
    private String sectionTime;

    public String getDateTime() {
        return dateTime;
    }

    public void setDateTime(String dateTime) {
        this.dateTime = dateTime;
    }

    public String getWeek() {
        return week;
    }

    public void setWeek(String week) {
        this.week = week;
    }

    public String getSectionTime() {
        return sectionTime;
    }

    public void setSectionTime(String sectionTime) {
        this.sectionTime = sectionTime;
    }
}
