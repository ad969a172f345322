package com.fenrivel.varta.adr.datawrapper;

/** A section header row. */
public class SectionItem implements Item {
    @Override
    public boolean isSection() {
        return true;
    }
}
