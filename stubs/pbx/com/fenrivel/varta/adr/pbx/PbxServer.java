/*
 * Stand-in for the PBX's provisioning server (the PBX itself cannot be had here). A small HTTP
 * server on 127.0.0.1 that answers XmlGetReq.html (configuration files, from stubs/pbx/data; the
 * .aes ones encrypted in the AES Crypt format) and XmlPostReq.html (feature requests, applied to
 * its copy of those files and answered with a RESPONSE), behind HTTP digest authentication (user
 * SE, password = prefix + the client's device id). As a licence server it always refuses: the
 * file list says RESPONSE_CODE 2 and LicenseCnfg lists no feature.
 */
package com.fenrivel.varta.adr.pbx;

import com.fenrivel.varta.adr.controller.AESCrypt;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

public class PbxServer {

    public static final String USER = "SE";
    public static final String DEFAULT_PASSWORD_PREFIX = "PASSWORD_PREFIX_PLACEHOLDER";
    private static final String REALM = "PBX";

    private final File dataDir;
    /** The server's configuration: file name to its current XML text. */
    private final Map<String, String> files = new HashMap<>();
    private final Map<String, String> conferences = new HashMap<>();
    private final Set<String> nonces = new HashSet<>();
    private final SecureRandom random = new SecureRandom();
    private String passwordPrefix = DEFAULT_PASSWORD_PREFIX;
    private int doorOpenCount;
    private HttpServer server;

    public PbxServer() {
        this(new File("stubs/pbx/data"));
    }

    public PbxServer(File dataDir) {
        this.dataDir = dataDir;
    }

    /** Starts on 127.0.0.1; port 0 picks a free port. Returns the port. */
    public synchronized int start(int port) throws IOException {
        File[] list = dataDir.listFiles();
        if (list != null) {
            for (File file : list) {
                files.put(file.getName(), new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1));
            }
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
        return getPort();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    /** A PBX that holds another password for the client (its digest and AES key). */
    public synchronized void setPasswordPrefix(String prefix) {
        passwordPrefix = prefix;
    }

    /** The current text of one of the server's configuration files. */
    public synchronized String getFile(String name) {
        return files.get(name);
    }

    /** How often a client has opened the door (COSEC_DOOR requests). */
    public synchronized int getDoorOpenCount() {
        return doorOpenCount;
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            byte[] body = readAll(exchange.getRequestBody());
            Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
            String path = exchange.getRequestURI().getPath();
            byte[] answer;
            synchronized (this) {
                String password = passwordPrefix + query.getOrDefault("mac", "");
                if (!isAuthorized(exchange, password)) {
                    String nonce = newHex(16);
                    nonces.add(nonce);
                    exchange.getResponseHeaders().add("WWW-Authenticate", "Digest realm=\"" + REALM + "\", qop=\"auth\", nonce=\""
                            + nonce + "\", opaque=\"" + newHex(8) + "\", algorithm=MD5");
                    exchange.sendResponseHeaders(401, -1);
                    return;
                }
                if (path.endsWith("/XmlGetReq.html") && "GET".equals(exchange.getRequestMethod())) {
                    answer = answerGet(query.getOrDefault("fileName", ""), password);
                } else if (path.endsWith("/XmlPostReq.html") && "POST".equals(exchange.getRequestMethod())) {
                    answer = answerPost(body, password).getBytes(StandardCharsets.ISO_8859_1);
                } else {
                    answer = null;
                }
            }
            if (answer == null) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            exchange.getResponseHeaders().add("Content-Type", "text/plain; charset=ISO-8859-1");
            exchange.sendResponseHeaders(200, answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        } catch (Exception e) {
            exchange.sendResponseHeaders(500, -1);
        } finally {
            exchange.close();
        }
    }

    private boolean isAuthorized(HttpExchange exchange, String password) throws Exception {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        if (header == null || !header.startsWith("Digest ")) {
            return false;
        }
        Map<String, String> p = parseParams(header.substring(7));
        String uri = exchange.getRequestURI().getRawPath()
                + (exchange.getRequestURI().getRawQuery() != null ? "?" + exchange.getRequestURI().getRawQuery() : "");
        if (!USER.equals(p.get("username")) || !REALM.equals(p.get("realm")) || !nonces.contains(p.get("nonce"))
                || !uri.equals(p.get("uri"))) {
            return false;
        }
        String ha1 = md5(USER + ":" + REALM + ":" + password);
        String ha2 = md5(exchange.getRequestMethod() + ":" + uri);
        String expected = p.containsKey("qop")
                ? md5(ha1 + ":" + p.get("nonce") + ":" + p.get("nc") + ":" + p.get("cnonce") + ":" + p.get("qop") + ":" + ha2)
                : md5(ha1 + ":" + p.get("nonce") + ":" + ha2);
        return expected.equals(p.get("response"));
    }

    /* GET: the file list (licence always refused), AES Crypt for .aes names, plain XML otherwise. */
    private byte[] answerGet(String fileName, String password) throws Exception {
        if (fileName.equals("FileList.xml")) {
            Document list = parse(files.get(fileName));
            setChild(list.getDocumentElement(), "RESPONSE_CODE", "2");
            return serialize(list).getBytes(StandardCharsets.ISO_8859_1);
        }
        if (fileName.endsWith(".aes")) {
            String xmlName = fileName.substring(0, fileName.length() - 4) + ".xml";
            String text = xmlName.equals("LicenseCnfg.xml") ? "<LICENSE_CNFG></LICENSE_CNFG>" : files.get(xmlName);
            if (text == null) {
                return null;
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            new AESCrypt(password).encrypt(2, new ByteArrayInputStream(text.getBytes(StandardCharsets.ISO_8859_1)), out);
            return out.toByteArray();
        }
        String text = files.get(fileName);
        return text == null ? null : text.getBytes(StandardCharsets.ISO_8859_1);
    }

    /* POST: one feature request, applied to the server's files; answered as RESPONSE. */
    private String answerPost(byte[] body, String password) throws Exception {
        if (body.length > 3 && body[0] == 'A' && body[1] == 'E' && body[2] == 'S') {
            ByteArrayOutputStream plain = new ByteArrayOutputStream();
            new AESCrypt(password).decrypt(body.length, new ByteArrayInputStream(body), plain);
            body = plain.toByteArray();
        }
        Element request = parse(new String(body, StandardCharsets.ISO_8859_1)).getDocumentElement();
        Map<String, String> extra = new HashMap<>();
        String result;
        switch (request.getTagName()) {
            case "DND":
                result = applyDnd(request);
                extra.put("UPDATE_FILE", "13");
                break;
            case "PRESENCE":
                result = applyPresence(request);
                extra.put("UPDATE_FILE", "16");
                break;
            case "CALL_FWD":
                result = applyCallForward(request, "CallFwdCnfg.xml", extra);
                extra.put("UPDATE_FILE", "11");
                break;
            case "CALL_FWD_SCHEDULE":
                result = applyCallForward(request, "CallFwdScheduledCnfg.xml", extra);
                extra.put("UPDATE_FILE", "12");
                break;
            case "CALL_FORWARD_NOT_REGISTERED":
                result = applyCallForward(request, "CallFwdNotRegCnfg.xml", extra);
                extra.put("UPDATE_FILE", "18");
                break;
            case "GLOBAL_CONTACT":
                result = applyGlobalContact(request, extra);
                break;
            case "CHANGE_PASSWD":
                result = applyPassword(request);
                extra.put("UPDATE_FILE", "10");
                break;
            case "CONFERENCE":
                result = applyConference(request);
                break;
            case "COSEC_DOOR":
                doorOpenCount++;
                result = null;
                break;
            default:
                result = "Unsupported request";
                break;
        }
        StringBuilder response = new StringBuilder("<?xml version='1.0' encoding='ISO-8859-1' ?><RESPONSE>");
        if (result == null) {
            response.append("<STATUS>1</STATUS><MSG_INDEX>0</MSG_INDEX><MSG_STRING>Done</MSG_STRING>");
            for (String name : new String[]{"TYPE", "DESTINATION_TYPE", "TRUNK_ACC_CODE", "DEST_NUM", "DUAL_RING", "INDEX_NUMBER", "UPDATE_FILE"}) {
                if (extra.containsKey(name)) {
                    response.append('<').append(name).append('>').append(extra.get(name)).append("</").append(name).append('>');
                }
            }
        } else {
            response.append("<STATUS>0</STATUS><MSG_INDEX>1</MSG_INDEX><MSG_STRING>").append(result).append("</MSG_STRING>");
        }
        return response.append("</RESPONSE>").toString();
    }

    private String applyDnd(Element request) throws Exception {
        Document dnd = parse(files.get("DndCnfg.xml"));
        Element root = dnd.getDocumentElement();
        setChild(root, "STATUS", text(request, "STATUS"));
        if (has(request, "MESSAGE_INDEX")) setChild(root, "MSG_INDEX", text(request, "MESSAGE_INDEX"));
        if (has(request, "DND_TYPE")) setChild(root, "DND_TYPE", text(request, "DND_TYPE"));
        files.put("DndCnfg.xml", serialize(dnd));
        return null;
    }

    /* The user's own presence: the MSG_INDEX of PRESENCE, in PresenceCnfg and in FeatureCnfg. */
    private String applyPresence(Element request) throws Exception {
        for (String fileName : new String[]{"PresenceCnfg.xml", "FeatureCnfg.xml"}) {
            Document doc = parse(files.get(fileName));
            setChild((Element) doc.getElementsByTagName("PRESENCE").item(0), "MSG_INDEX", text(request, "MESSAGE_INDEX"));
            files.put(fileName, serialize(doc));
        }
        return null;
    }

    /* Plain forward: the root's fields; scheduled and not-registered: the ID of the SCH_TYPE. */
    private String applyCallForward(Element request, String fileName, Map<String, String> extra) throws Exception {
        Document doc = parse(files.get(fileName));
        Element target = doc.getDocumentElement();
        if (has(request, "SCH_TYPE")) {
            target = null;
            NodeList ids = doc.getDocumentElement().getElementsByTagName("ID");
            for (int i = 0; i < ids.getLength(); i++) {
                Element id = (Element) ids.item(i);
                if (text(id, "SCH_TYPE").equals(text(request, "SCH_TYPE"))) target = id;
            }
            if (target == null) {
                target = doc.createElement("ID");
                doc.getDocumentElement().appendChild(target);
                setChild(target, "SCH_TYPE", text(request, "SCH_TYPE"));
            }
        }
        setChild(target, "STATUS", text(request, "STATUS"));
        for (String name : new String[]{"TYPE", "DESTINATION_TYPE", "TRUNK_ACC_CODE", "DEST_NUM", "DUAL_RING"}) {
            if (has(request, name)) {
                setChild(target, name, text(request, name));
                extra.put(name, text(request, name));
            }
        }
        files.put(fileName, serialize(doc));
        return null;
    }

    /* METHOD 1 adds to part 1 with the next free index, 2 edits, 0 deletes (by INDEX_NUMBER). */
    private String applyGlobalContact(Element request, Map<String, String> extra) throws Exception {
        String method = text(request, "METHOD");
        String index = text(request, "INDEX_NUMBER");
        if (method.equals("1")) {
            Document doc = parse(files.get("GlobalContactCnfg.xml"));
            int next = 100;
            NodeList numbers = doc.getElementsByTagName("INDEX_NUMBER");
            for (int i = 0; i < numbers.getLength(); i++) {
                int value = Integer.parseInt(numbers.item(i).getTextContent().trim());
                if (value < 1000) next = Math.max(next, value + 1);
            }
            NodeList parts = doc.getElementsByTagName("PART_1");
            Element part = parts.getLength() > 0 ? (Element) parts.item(0) : (Element) doc.getDocumentElement().appendChild(doc.createElement("PART_1"));
            Element id = (Element) part.appendChild(doc.createElement("ID"));
            setChild(id, "NAME", text(request, "NEW_NAME"));
            setChild(id, "NUMBER", text(request, "NEW_NUMBER"));
            setChild(id, "INDEX_NUMBER", String.valueOf(next));
            files.put("GlobalContactCnfg.xml", serialize(doc));
            extra.put("INDEX_NUMBER", String.valueOf(next));
            return null;
        }
        for (String fileName : new String[]{"GlobalContactCnfg.xml", "GlobalContactCnfg2.xml", "GlobalContactCnfg3.xml"}) {
            if (!files.containsKey(fileName)) continue;
            Document doc = parse(files.get(fileName));
            NodeList ids = doc.getElementsByTagName("ID");
            for (int i = 0; i < ids.getLength(); i++) {
                Element id = (Element) ids.item(i);
                if (!text(id, "INDEX_NUMBER").equals(index)) continue;
                if (method.equals("2")) {
                    setChild(id, "NAME", text(request, "NEW_NAME"));
                    setChild(id, "NUMBER", text(request, "NEW_NUMBER"));
                } else {
                    id.getParentNode().removeChild(id);
                }
                files.put(fileName, serialize(doc));
                extra.put("INDEX_NUMBER", index);
                return null;
            }
        }
        return "Contact not found";
    }

    private String applyPassword(Element request) throws Exception {
        Document general = parse(files.get("GeneralCnfg.xml"));
        Element gen = (Element) general.getElementsByTagName("GEN_PARA").item(0);
        if (!text(gen, "SYS_USER_PSWD").equals(text(request, "OLD"))) {
            return "Wrong password";
        }
        setChild(gen, "SYS_USER_PSWD", text(request, "NEW"));
        files.put("GeneralCnfg.xml", serialize(general));
        return null;
    }

    /* METHOD 1 sets up a conference bridge number with its password, 0 cancels it. */
    private String applyConference(Element request) {
        String number = text(request, "NUMBER");
        if (text(request, "METHOD").equals("1")) {
            conferences.put(number, text(request, "PASSWORD"));
            return null;
        }
        return conferences.remove(number) != null ? null : "No such conference";
    }

    /* ---- XML helpers ---- */

    private static Document parse(String text) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        return factory.newDocumentBuilder().parse(new InputSource(new StringReader(text)));
    }

    /* ISO-8859-1 with the declaration; '&' is sent raw, since the client escapes every '&'. */
    private static String serialize(Document doc) throws Exception {
        Transformer transformer = TransformerFactory.newInstance().newTransformer();
        transformer.setOutputProperty(OutputKeys.ENCODING, "ISO-8859-1");
        StringWriter writer = new StringWriter();
        transformer.transform(new DOMSource(doc), new StreamResult(writer));
        return writer.toString().replace("&amp;", "&");
    }

    private static boolean has(Element parent, String name) {
        return parent.getElementsByTagName(name).getLength() > 0;
    }

    private static String text(Element parent, String name) {
        NodeList list = parent.getElementsByTagName(name);
        return list.getLength() > 0 ? list.item(0).getTextContent().trim() : "";
    }

    private static void setChild(Element parent, String name, String value) {
        for (Node child = parent.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child instanceof Element && ((Element) child).getTagName().equals(name)) {
                child.setTextContent(value);
                return;
            }
        }
        parent.appendChild(parent.getOwnerDocument().createElement(name)).setTextContent(value);
    }

    /* ---- HTTP helpers ---- */

    private static Map<String, String> parseQuery(String query) throws Exception {
        Map<String, String> map = new HashMap<>();
        if (query != null) {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) map.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "ISO-8859-1"));
            }
        }
        return map;
    }

    private static Map<String, String> parseParams(String text) {
        Map<String, String> map = new HashMap<>();
        for (String part : text.split(",(?=(?:[^\"]*\"[^\"]*\")*[^\"]*$)")) {
            int eq = part.indexOf('=');
            if (eq > 0) map.put(part.substring(0, eq).trim(), part.substring(eq + 1).trim().replace("\"", ""));
        }
        return map;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) > 0) out.write(buffer, 0, n);
        return out.toByteArray();
    }

    private static String md5(String text) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.ISO_8859_1))) {
            hex.append(String.format("%02x", b & 0xFF));
        }
        return hex.toString();
    }

    private String newHex(int bytes) {
        byte[] value = new byte[bytes];
        random.nextBytes(value);
        StringBuilder hex = new StringBuilder();
        for (byte b : value) hex.append(String.format("%02x", b & 0xFF));
        return hex.toString();
    }
}
