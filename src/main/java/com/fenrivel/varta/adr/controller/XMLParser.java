package com.fenrivel.varta.adr.controller;

import android.util.Log;

import org.xml.sax.InputSource;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

/**
 * Parses a stored configuration file with XMLHandler. The parser is namespace-aware, because
 * XMLHandler matches on local names. Files without an encoding declaration are read as
 * ISO-8859-1, the charset the server uses. Errors are thrown to the caller, which reports them.
 */
class XMLParser {

    private static final String TAG = XMLParser.class.getSimpleName();
    private static final int DECLARATION_PEEK = 100;
    private final ApplicationController applicationContext;

    XMLParser(ApplicationController applicationController) {
        applicationContext = applicationController;
    }

    void parseXmlFile(int fileId, String fileName) throws Exception {
        Log.d(TAG, "Parsing file " + fileName + " with id " + fileId);
        try (InputStream in = new BufferedInputStream(applicationContext.openFileInput(fileName))) {
            InputSource source = new InputSource(in);
            if (!hasEncodingDeclaration(in)) {
                source.setEncoding("ISO-8859-1");
            }
            SAXParserFactory factory = SAXParserFactory.newInstance();
            factory.setNamespaceAware(true);
            SAXParser parser = factory.newSAXParser();
            parser.parse(source, new XMLHandler(applicationContext, fileId, fileName));
        }
    }

    /**
     * Looks at the start of the stream, which is reset afterwards.
     */
    private static boolean hasEncodingDeclaration(InputStream in) throws Exception {
        in.mark(DECLARATION_PEEK);
        byte[] head = new byte[DECLARATION_PEEK];
        int count = 0, n;
        while (count < head.length && (n = in.read(head, count, head.length - count)) > 0) {
            count += n;
        }
        in.reset();
        String start = new String(head, 0, count, StandardCharsets.ISO_8859_1).trim();
        int end = start.indexOf("?>");
        return start.startsWith("<?xml") && end > 0 && start.substring(0, end).contains("encoding");
    }
}
