// Stand-in for the desk phone SDK's contact (com.lanvilio.android.api.contact), the entry that
// ContactManager reads from and writes to the phone's contacts provider.
package com.lanvilio.android.api.contact;

public class Contact {
    private int id;
    private int dirType;
    private String name;
    private String photoPath;
    private int lineId;
    private int groupId;
    private String groupName;
    private String office;
    private String mobile;
    private String other;
    private String ring;

    public int getId() { return id; }
    public void setId(int id) { this.id = id; }
    public void setDirType(int dirType) { this.dirType = dirType; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getPhotoPath() { return photoPath; }
    public void setPhotoPath(String photoPath) { this.photoPath = photoPath; }
    public int getLineId() { return lineId; }
    public void setLineId(int lineId) { this.lineId = lineId; }
    public void setGroupId(int groupId) { this.groupId = groupId; }
    public String getGroupName() { return groupName; }
    public void setGroupName(String groupName) { this.groupName = groupName; }
    public String getOffice() { return office; }
    public void setOffice(String office) { this.office = office; }
    public String getMobile() { return mobile; }
    public void setMobile(String mobile) { this.mobile = mobile; }
    public String getOther() { return other; }
    public void setOther(String other) { this.other = other; }
    public String getRing() { return ring; }
    public void setRing(String ring) { this.ring = ring; }
}
