package com.fenrivel.varta.adr.datawrapper;

/** One BLF key: an extension (blfType 0) or a trunk (blfType 1) watched at a grid position. */
public class BLFData {
    public int blfType;
    public int blfPosition;
    public String name = "";
    public String extensionNumber = "";
    public int trunkType;
    public int portNumber;
    public int channelNumber = 0;
    public String remoteTagName = "";
    public String remoteTagNumber = "";
    public int blfStatus;
}
