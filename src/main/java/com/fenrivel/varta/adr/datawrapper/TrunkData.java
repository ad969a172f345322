package com.fenrivel.varta.adr.datawrapper;

/** A named trunk port of the PBX. */
public class TrunkData {
    public String trunkName = "";
    public int portNumber;
    public int portType;
}
