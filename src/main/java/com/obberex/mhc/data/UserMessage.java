package com.obberex.mhc.data;

/**
 * A message-center entry, filled in by callers through the setters. An id of "0" marks the
 * "no messages" placeholder.
 */
public class UserMessage {
    /**
     * Fields stay null until set; the "no messages" placeholder needs only its id.
     */
    String id;
    String subject;
    String body;
    String excerpt;
    /**
     * A message counts as unread until the caller sets it opened.
     */
    boolean opened = false;
    /**
     * The delivered date as MM/dd/yyyy, already formatted by the caller.
     */
    String dateSent;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public String getExcerpt() {
        return excerpt;
    }

    public void setExcerpt(String excerpt) {
        this.excerpt = excerpt;
    }

    public boolean isOpened() {
        return opened;
    }

    public void setOpened(boolean opened) {
        this.opened = opened;
    }

    public String getDateSent() {
        return dateSent;
    }

    public void setDateSent(String dateSent) {
        this.dateSent = dateSent;
    }
}
