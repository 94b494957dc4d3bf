// Stand-in for the tracking server, which can't be had here: a small server worked out from what
// tell.easytrack.CarUniverse sends and reads. It answers the XML API over HTTPS on port 14242 and
// serves device icons over HTTP on port 80, from a data file that it reads anew for each request.
//
// Run: java stubs/server/TrackingServer.java DATA.xml KEYSTORE.jks KEYSTORE_PASSWORD
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class TrackingServer {
    private final File dataFile;
    /** Session id to the user name that logged in with it. */
    private final Map<String, String> sessions = new ConcurrentHashMap<>();

    TrackingServer(File dataFile) {
        this.dataFile = dataFile;
    }

    public static void main(String[] args) throws Exception {
        TrackingServer server = new TrackingServer(new File(args[0]));
        char[] password = args[2].toCharArray();
        KeyStore keyStore = KeyStore.getInstance("JKS");
        try (FileInputStream in = new FileInputStream(args[1])) {
            keyStore.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        HttpsServer api = HttpsServer.create(new InetSocketAddress(14242), 0);
        api.setHttpsConfigurator(new HttpsConfigurator(ssl));
        api.createContext("/EasyDataService.svc/", server::api);
        api.start();
        HttpServer icons = HttpServer.create(new InetSocketAddress(80), 0);
        icons.createContext("/Content/images/devices/", server::icon);
        icons.start();
        System.out.println("tracking server stand-in ready");
    }

    private void api(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String action = path.substring(path.lastIndexOf('/') + 1);
        byte[] answer;
        try {
            Document request = parse(exchange.getRequestBody().readAllBytes());
            answer = serialize(answer(action, request.getDocumentElement(), parse(Files.readAllBytes(dataFile.toPath())).getDocumentElement()));
        } catch (Exception e) {
            answer = e.toString().getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(500, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
        exchange.sendResponseHeaders(200, answer.length);
        exchange.getResponseBody().write(answer);
        exchange.close();
    }

    private void icon(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String name = path.substring(path.lastIndexOf('/') + 1);
        File file = new File(new File(dataFile.getAbsoluteFile().getParentFile(), "icons"), name);
        if (!name.matches("[A-Za-z0-9_-]+\\.png") || !file.isFile()) {
            exchange.sendResponseHeaders(404, -1);
        } else {
            byte[] png = Files.readAllBytes(file.toPath());
            exchange.getResponseHeaders().set("Content-Type", "image/png");
            exchange.sendResponseHeaders(200, png.length);
            exchange.getResponseBody().write(png);
        }
        exchange.close();
    }

    /** The answer to one call, built in its own document. */
    Document answer(String action, Element request, Element data) throws Exception {
        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        if (action.equals("Authenticate")) {
            Element account = account(data, text(request, "UserName"));
            String hash = text(request, "PasswordHash");
            // The clients upper-case a password before hashing it, so passwords ignore case.
            if (account == null || hash == null || !hash.equalsIgnoreCase(sha1(account.getAttribute("password").toUpperCase()))) {
                return fault(doc, "Invalid user name or password");
            }
            String sessionId = UUID.randomUUID().toString();
            sessions.put(sessionId, account.getAttribute("user"));
            Element root = add(doc, doc, "AuthenticationResponse", null);
            add(doc, root, "SessionId", sessionId);
            add(doc, root, "UserLevel", account.getAttribute("level"));
            add(doc, root, "UserId", account.getAttribute("userId"));
            Element roles = add(doc, root, "UserRoles", null);
            for (String role : account.getAttribute("roles").split(" ")) {
                if (!role.isEmpty()) add(doc, roles, "string", role);
            }
            return doc;
        }
        String user = sessions.get(String.valueOf(text(request, "SessionId")));
        Element account = user == null ? null : account(data, user);
        if (account == null) {
            return fault(doc, "Invalid session");
        }
        switch (action) {
        case "GetServiceDefinitions": {
            Element elements = add(doc, add(doc, add(doc, doc, "ArrayOfServiceDefinition", null), "ServiceDefinition", null), "ServiceElements", null);
            property(doc, elements, "Android-Access", account.getAttribute("androidAccess"));
            return doc;
        }
        case "GetDeviceListHash":
            add(doc, doc, "base64Binary", deviceListHash(account));
            return doc;
        case "GetDeviceList": {
            Element root = add(doc, doc, "ArrayOfDevice", null);
            List<String> names = texts(request, "Properties");
            for (Element device : children(account, "device")) {
                Element d = add(doc, root, "Device", null);
                add(doc, d, "Id", device.getAttribute("Id"));
                Element properties = add(doc, d, "Properties", null);
                for (String name : names) {
                    if (device.hasAttribute(name)) property(doc, properties, name, device.getAttribute(name));
                }
            }
            return doc;
        }
        case "GetMultipleDeviceStatus": {
            Element root = add(doc, doc, "ArrayOfDeviceStatus", null);
            Set<String> ids = new HashSet<>(texts(request, "DeviceIds"));
            for (Element device : children(account, "device")) {
                if (ids.contains(device.getAttribute("Id"))) {
                    status(doc, add(doc, root, "DeviceStatus", null), device);
                }
            }
            return doc;
        }
        case "GetDriverList": {
            Element root = add(doc, doc, "ArrayOfDriver", null);
            for (Element driver : children(account, "driver")) {
                Element d = add(doc, root, "Driver", null);
                add(doc, d, "Id", driver.getAttribute("Id"));
                add(doc, d, "Identifier", driver.getAttribute("Identifier"));
                add(doc, d, "Name", driver.getAttribute("Name"));
            }
            return doc;
        }
        case "GetSupplementaryIdGroups": {
            Element root = add(doc, doc, "GetSupplementaryIdGroupsResponse", null);
            add(doc, root, "Successful", "true");
            Element result = add(doc, root, "Result", null);
            for (Element group : children(account, "group")) {
                Element g = add(doc, result, "SupplementaryIdGroup", null);
                add(doc, g, "Description", group.getAttribute("Description"));
                add(doc, g, "Id", group.getAttribute("Id"));
                add(doc, g, "IsRequired", group.getAttribute("IsRequired"));
                Element values = add(doc, g, "Values", null);
                for (Element value : children(group, "value")) {
                    keyValue(doc, values, value);
                }
            }
            return doc;
        }
        default:
            return fault(doc, "Unknown action " + action);
        }
    }

    /**
     * Each attribute of the device's status element is a field of its DeviceStatus, but
     * SecondsAgo, which gives LastUpdateTime as that many seconds before now, in UTC.
     */
    private static void status(Document doc, Element target, Element device) {
        add(doc, target, "Id", device.getAttribute("Id"));
        for (Element status : children(device, "status")) {
            NamedNodeMap fields = status.getAttributes();
            for (int i = 0; i < fields.getLength(); i++) {
                Node field = fields.item(i);
                if (field.getNodeName().equals("SecondsAgo")) {
                    SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
                    utc.setTimeZone(TimeZone.getTimeZone("UTC"));
                    long time = System.currentTimeMillis() - 1000L * Long.parseLong(field.getNodeValue());
                    add(doc, target, "LastUpdateTime", utc.format(new Date(time)));
                } else {
                    add(doc, target, field.getNodeName(), field.getNodeValue());
                }
            }
            Element values = add(doc, target, "IdentificationGroupValues", null);
            for (Element value : children(status, "value")) {
                keyValue(doc, values, value);
            }
        }
    }

    /** Changes whenever a device is added, removed or has a property changed. */
    private static String deviceListHash(Element account) throws Exception {
        StringBuilder list = new StringBuilder();
        for (Element device : children(account, "device")) {
            NamedNodeMap properties = device.getAttributes();
            for (int i = 0; i < properties.getLength(); i++) {
                list.append(properties.item(i)).append('\n');
            }
            list.append('\n');
        }
        return Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-1").digest(list.toString().getBytes(StandardCharsets.UTF_8)));
    }

    private static Element account(Element data, String user) {
        for (Element account : children(data, "account")) {
            if (account.getAttribute("user").equals(user)) return account;
        }
        return null;
    }

    private static Document fault(Document doc, String reason) {
        add(doc, add(doc, doc, "Fault", null), "Reason", reason);
        return doc;
    }

    private static void property(Document doc, Element parent, String name, String value) {
        Element property = add(doc, parent, "DynamicProperty", null);
        add(doc, property, "Name", name);
        add(doc, property, "Value", value);
    }

    private static void keyValue(Document doc, Element parent, Element value) {
        Element pair = add(doc, parent, "KeyValuePair", null);
        add(doc, pair, "Key", value.getAttribute("key"));
        add(doc, pair, "Value", value.getAttribute("value"));
    }

    private static Element add(Document doc, Node parent, String name, String text) {
        Element element = doc.createElement(name);
        if (text != null) element.setTextContent(text);
        parent.appendChild(element);
        return element;
    }

    private static List<Element> children(Element parent, String name) {
        List<Element> list = new ArrayList<>();
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && n.getNodeName().equals(name)) list.add((Element) n);
        }
        return list;
    }

    /** The text of the request's first element of that name, or null. */
    private static String text(Element request, String name) {
        NodeList nodes = request.getElementsByTagName(name);
        return nodes.getLength() == 0 ? null : nodes.item(0).getTextContent();
    }

    /** The texts of the elements inside the request's element of that name. */
    private static List<String> texts(Element request, String name) {
        List<String> list = new ArrayList<>();
        NodeList nodes = request.getElementsByTagName(name);
        if (nodes.getLength() > 0) {
            for (Node n = nodes.item(0).getFirstChild(); n != null; n = n.getNextSibling()) {
                if (n instanceof Element) list.add(n.getTextContent().trim());
            }
        }
        return list;
    }

    private static String sha1(String s) throws Exception {
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(s.getBytes(StandardCharsets.UTF_8)));
    }

    private static Document parse(byte[] xml) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        factory.setNamespaceAware(true);
        return factory.newDocumentBuilder().parse(new ByteArrayInputStream(xml));
    }

    private static byte[] serialize(Document doc) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        var transformer = TransformerFactory.newInstance().newTransformer();
        transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
        transformer.transform(new DOMSource(doc), new StreamResult(out));
        return out.toByteArray();
    }
}
