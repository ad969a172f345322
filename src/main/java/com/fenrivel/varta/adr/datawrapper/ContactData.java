package com.fenrivel.varta.adr.datawrapper;

/**
 * One number of a contact, as listed, dialled or stored. numberType is the type code ("0" station,
 * "1" global directory, "2" external, "3" CUG, "5" native, "10" unknown); the list constructor
 * puts a display label there first, which the caller maps back to a code before dialling.
 */
public class ContactData {
    public long id;
    public long contactId;
    public String name = "";
    public String number = "";
    public String numberType = "";
    public String numberTypeText = "";
    public int indexNumber;
    public int part;
    public int portType;
    public String cugCode = "";
    public String trunkId = "";
    public String tacCode = "";

    public ContactData() {
    }

    public ContactData(String name, String numberTypeLabel, String number, int indexNumber, int portType) {
        this.name = name;
        this.numberType = numberTypeLabel;
        this.number = number;
        this.indexNumber = indexNumber;
        this.portType = portType;
    }

    public String getContactNumber() {
        return number;
    }

    public String getContactNumberType() {
        return numberType;
    }

    public void setContactNumberType(String numberType) {
        this.numberType = numberType;
    }
}
