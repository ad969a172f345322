package com.fenrivel.varta.adr.datawrapper;

/** A feature id allowed by the class of service in one time zone (0 WH, 1 BH, 2 NH). */
public class CosFeature {
    private final int timeZone;
    private final int featureId;

    public CosFeature(int timeZone, int featureId) {
        this.timeZone = timeZone;
        this.featureId = featureId;
    }

    public int getTimeZone() {
        return timeZone;
    }

    public int getFeatureId() {
        return featureId;
    }
}
