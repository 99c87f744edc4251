// Stand-in for the map control center that the app talks to (README: "stubs/"):
// a small HTTPS server on the JDK alone. It serves the app info, the sign-in, the user details, the
// device-registration service and the map page as SaimosccWebView calls them, computing each answer
// from its data file and from the tokens and devices it holds in memory.
// Run: java ControlCenter.java <data file> <port> <PKCS12 keystore> <keystore password>

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class ControlCenter {
    static final Properties data = new Properties();
    static final Map<String, String> userOfToken = new HashMap<>();
    static final Map<String, String> userOfDevice = new HashMap<>();
    static final SecureRandom random = new SecureRandom();

    public static void main(String[] args) throws Exception {
        try (Reader in = new FileReader(args[0])) {
            data.load(in);
        }
        char[] password = args[3].toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(args[2])) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[1])), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", ControlCenter::handle);
        server.start();
        System.out.println("Control center stand-in on https://127.0.0.1:" + args[1] + "/");
    }

    static synchronized void handle(HttpExchange exchange) throws IOException {
        URI uri = exchange.getRequestURI();
        String path = uri.getPath();
        String authorization = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization"));
        if (path.equals(data.getProperty("appInfoPath"))) {
            send(exchange, 200, "application/json", "{\"packageVersionCode\":" + data.getProperty("packageVersionCode")
                    + ",\"packageVersionName\":\"" + data.getProperty("packageVersionName")
                    + "\",\"packageUrl\":\"" + data.getProperty("packageUrl")
                    + "\",\"tosregisterdeviceservicelist\":" + jsonArray("tosregisterdeviceservicelist")
                    + ",\"stayinwebviewurlwords\":" + jsonArray("stayinwebviewurlwords") + "}");
        } else if (path.endsWith("/rest/geostore/session/login") && exchange.getRequestMethod().equals("POST")) {
            String[] credentials = authorization.startsWith("Basic ") ? new String(
                    Base64.getDecoder().decode(authorization.substring(6)), StandardCharsets.UTF_8).split(":", 2) : new String[0];
            String[] user = credentials.length == 2 ? user(credentials[0]) : null;
            if (user == null || !user[0].equals(credentials[1])) {
                send(exchange, 401, "text/plain", "Unauthorized");
                return;
            }
            String accessToken = newToken();
            userOfToken.put(accessToken, credentials[0]);
            send(exchange, 200, "application/json", "{\"sessionToken\":{\"access_token\":\"" + accessToken
                    + "\",\"expires\":86400,\"refresh_token\":\"" + newToken() + "\",\"token_type\":\"bearer\"}}");
        } else if (path.endsWith("/rest/geostore/users/user/details")) {
            String name = authorization.startsWith("Bearer ") ? userOfToken.get(authorization.substring(7)) : null;
            if (name == null) {
                send(exchange, 401, "text/plain", "Unauthorized");
                return;
            }
            String[] user = user(name);
            StringBuilder groups = new StringBuilder();
            List<String> allGroups = Arrays.asList(data.getProperty("groups").split(","));
            for (String group : Arrays.asList(user).subList(3, user.length)) {
                groups.append("<group><id>").append(allGroups.indexOf(group) + 1).append("</id><groupName>")
                        .append(group).append("</groupName><enabled>true</enabled></group>");
            }
            send(exchange, 200, "application/xml", "<User><id>" + user[1] + "</id><name>" + name
                    + "</name><enabled>true</enabled><groups>" + groups + "</groups></User>");
        } else if (path.equals(data.getProperty("registerDeviceService"))) {
            send(exchange, 200, "text/xml", registerDevice(uri.getRawQuery()));
        } else if (path.equals(data.getProperty("mapPath"))) {
            send(exchange, 200, "text/html", "<!DOCTYPE html><html><head><title>Map</title></head>"
                    + "<body><h1>Map of the control center stand-in</h1></body></html>");
        } else {
            send(exchange, 404, "text/plain", "Not found");
        }
    }

    /** The run of the registration job: encoded arguments such as "arg1=--context_param%20deviceid=ID" */
    static String registerDevice(String query) {
        Map<String, String> parameters = new HashMap<>();
        for (String argument : String.valueOf(query).split("&")) {
            String value = URLDecoder.decode(argument.substring(argument.indexOf('=') + 1), StandardCharsets.UTF_8)
                    .replace("--context_param ", "");
            int separator = value.indexOf('=');
            if (separator > 0) parameters.put(value.substring(0, separator), value.substring(separator + 1));
        }
        String name = parameters.get("username");
        String device = parameters.get("deviceid");
        String holder = userOfDevice.get(device);
        String status = "FAILED";
        String message;
        if (name == null || device == null || !name.equals(userOfToken.get(parameters.get("authkey")))) {
            message = "error_msg_device_registration_geostore_authkey_invalid";
        } else if (holder != null && !holder.equals(name)) {
            message = "error_msg_device_registration_deviceid_assigned_to_other_user";
        } else if (holder == null
                && Collections.frequency(userOfDevice.values(), name) >= Integer.parseInt(user(name)[2])) {
            message = "error_msg_user_device_limit_reached";
        } else {
            userOfDevice.put(device, name);
            status = "SUCCESS";
            message = "Device " + device + " is registered to " + name;
        }
        return "<ns1:return xmlns:ns1=\"urn:controlcenter\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\""
                + " xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\">" + item("jobstatus") + item(status)
                + item("jobmessage") + item(message) + "</ns1:return>";
    }

    /** password, id, device limit, groups */
    static String[] user(String name) {
        String line = data.getProperty("user." + name);
        return line == null ? null : line.split(",");
    }

    static String item(String text) {
        return "<ns1:item xsi:type=\"xsd:string\">" + text + "</ns1:item>";
    }

    static String jsonArray(String key) {
        return "[\"" + String.join("\",\"", data.getProperty(key).split(",")) + "\"]";
    }

    static String newToken() {
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    static void send(HttpExchange exchange, int code, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath() + " " + code);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
