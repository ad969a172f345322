package com.fenrivel.varta.adr.datawrapper;

/** An indexed string: a DND or presence message, a trunk access code. */
public class DataHolder {
    private int id;
    private String value = "";

    public DataHolder() {
    }

    public DataHolder(int id, String value) {
        this.id = id;
        this.value = value;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
