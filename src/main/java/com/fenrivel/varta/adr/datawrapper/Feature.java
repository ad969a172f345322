package com.fenrivel.varta.adr.datawrapper;

/**
 * A feature tile (menu, shortcut) or a call-forward row. featureName is a string resource and
 * featureImage a drawable resource (0 when the row has no icon).
 */
public class Feature implements Item {
    public int featureId;
    public int featureName;
    public int featureImage;
    public int featurePosition;
    public boolean featureStatus;
    public boolean isShortcut;
    public String callFwdTo = "";

    public Feature(int featureId, int featureName, int featureImage, int featurePosition, boolean featureStatus) {
        this.featureId = featureId;
        this.featureName = featureName;
        this.featureImage = featureImage;
        this.featurePosition = featurePosition;
        this.featureStatus = featureStatus;
    }

    public Feature(int featureId, int featureName, int featureImage, boolean featureStatus, int featurePosition,
                   boolean isShortcut) {
        this(featureId, featureName, featureImage, featurePosition, featureStatus);
        this.isShortcut = isShortcut;
    }

    public Feature(int featureId, int featureName, int featurePosition, boolean featureStatus) {
        this(featureId, featureName, 0, featurePosition, featureStatus);
    }

    @Override
    public boolean isSection() {
        return false;
    }
}
