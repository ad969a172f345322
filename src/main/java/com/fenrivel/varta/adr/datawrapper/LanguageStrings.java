package com.fenrivel.varta.adr.datawrapper;

/** One PBX message in the six languages of LanguageStr.xml, at its index. */
public class LanguageStrings {
    public int index = 0;
    public String englishStr = "";
    public String frenchStr = "";
    public String germanStr = "";
    public String spanishStr = "";
    public String portugueseStr = "";
    public String italianStr = "";
}
