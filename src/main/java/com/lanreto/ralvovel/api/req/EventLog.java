/*
 * Event record that pairs an event type with any number of tag strings.
 */
package com.lanreto.ralvovel.api.req;

public class EventLog {

    private String eventType;
    private String[] tag;

    /**
     * Because tag is varargs, callers can list tags inline; a call with no tags stores an empty
     * array, not null.
     */
    public EventLog(String eventType, String... tag) {
        this.eventType = eventType;
        this.tag = tag;
    }

    public String getEventType() {
        return eventType;
    }

    public String[] getTag() {
        return tag;
    }

    public void setEventType(String eventType) {
        this.eventType = eventType;
    }

    public void setTag(String[] tag) {
        this.tag = tag;
    }

}
