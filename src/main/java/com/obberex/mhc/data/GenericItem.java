package com.obberex.mhc.data;

/**
 * A general-purpose list row (raffles, points history, submissions, step history, map results).
 * Fields default to "" because adapters call isEmpty() on them. An id of "0" marks a placeholder row.
 */
public class GenericItem {
    String id = "";
    String name = "";
    String text1 = "";
    String text2 = "";
    String date = "";

    public GenericItem() {
    }

    /**
     * Fields not passed here keep "". The setters accept null, so the "" default holds only for
     * fields that are never set.
     */
    public GenericItem(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getText1() {
        return text1;
    }

    public void setText1(String text1) {
        this.text1 = text1;
    }

    public String getText2() {
        return text2;
    }

    public void setText2(String text2) {
        this.text2 = text2;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }
}
