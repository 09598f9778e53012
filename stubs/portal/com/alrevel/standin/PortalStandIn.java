// Stand-in for the web portal's server (the AirPortal sign-in service) that WebUtils talks to: a plain HTTP server on this machine holding users and projects in memory.
package com.alrevel.standin;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Serves under /airportal/: POST users (creates an account; the username is the e-mail address),
 * GET login (checks the HTTP Basic credentials, answers with the user), GET projects (the signed-in
 * user's projects as a JSON array) and POST projects (stores the project sent as {"Project":{...}}
 * for the signed-in user, with an id of its own). Wrong credentials get 401, a taken username 409,
 * a malformed body 400. It binds to the address in -Dportal.host (default: the loopback address).
 */
public class PortalStandIn {
    public static final String PATH = "/airportal/";
    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static final Map<String, ObjectNode> users = new LinkedHashMap<>();
    private static final Map<String, List<ObjectNode>> projects = new LinkedHashMap<>();
    private static int lastProjectId;
    private static HttpServer server;

    /** java com.alrevel.standin.PortalStandIn [--port 8090] [--user e-mail:password ...] */
    public static void main(String[] args) throws Exception {
        int port = 8090;
        for (int i = 0; i + 1 < args.length; i += 2) {
            if (args[i].equals("--port")) port = Integer.parseInt(args[i + 1]);
            else if (args[i].equals("--user")) addUser(args[i + 1].split(":", 2)[0], args[i + 1].split(":", 2)[1], "Portal", "User");
            else throw new IllegalArgumentException(args[i]);
        }
        start(port);
        System.out.println("PortalStandIn at " + url());
    }

    /** Starts serving on this port (0: any free one) and returns the port. */
    public static synchronized int start(int port) throws IOException {
        if (server == null) {
            String host = System.getProperty("portal.host");
            server = HttpServer.create(new InetSocketAddress(host == null ? InetAddress.getLoopbackAddress() : InetAddress.getByName(host), port), 0);
            server.createContext(PATH, PortalStandIn::handle);
            server.start();
        }
        return server.getAddress().getPort();
    }

    public static synchronized void stop() {
        if (server != null) server.stop(0);
        server = null;
        users.clear();
        projects.clear();
    }

    /** The base address WebUtils takes from its air_portal_url setting. */
    public static synchronized String url() {
        return "http://" + server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort() + PATH;
    }

    public static synchronized void addUser(String username, String password, String firstName, String lastName) {
        ObjectNode user = MAPPER.createObjectNode().put("firstName", firstName).put("lastName", lastName)
                .put("username", username).put("password", password);
        users.put(username, user);
        projects.put(username, new ArrayList<ObjectNode>());
    }

    public static synchronized boolean hasUser(String username) {
        return users.containsKey(username);
    }

    /** The projects stored for this user, as they were uploaded (plus their id here). */
    public static synchronized List<JsonNode> projects(String username) {
        return projects.containsKey(username) ? new ArrayList<JsonNode>(projects.get(username)) : new ArrayList<JsonNode>();
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath().substring(PATH.length());
        byte[] body = readAll(exchange);
        int code;
        Object answer = null;
        synchronized (PortalStandIn.class) {
            String user = signedIn(exchange.getRequestHeaders().getFirst("Authorization"));
            try {
                if (path.equals("users") && method.equals("POST")) {
                    JsonNode u = MAPPER.readTree(body);
                    String name = u.path("username").asText(""), password = u.path("password").asText("");
                    if (name.isEmpty() || password.isEmpty()) code = 400;
                    else if (users.containsKey(name)) code = 409;
                    else {
                        addUser(name, password, u.path("firstName").asText(""), u.path("lastName").asText(""));
                        code = 201;
                        answer = withoutPassword(users.get(name));
                    }
                } else if (!path.equals("login") && !path.equals("projects")) {
                    code = 404;
                } else if (user == null) {
                    code = 401;
                } else if (path.equals("login") && method.equals("GET")) {
                    code = 200;
                    answer = withoutPassword(users.get(user));
                } else if (path.equals("projects") && method.equals("GET")) {
                    code = 200;
                    answer = projects.get(user);
                } else if (path.equals("projects") && method.equals("POST")) {
                    JsonNode project = MAPPER.readTree(body).path("Project");
                    if (!project.isObject()) code = 400;
                    else {
                        ((ObjectNode) project).put("id", ++lastProjectId);
                        projects.get(user).add((ObjectNode) project);
                        code = 201;
                        answer = project;
                    }
                } else {
                    code = 405;
                }
            } catch (IOException e) {
                code = 400;
            }
        }
        if (code == 401) exchange.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"AirPortal\"");
        byte[] out = answer == null ? new byte[0] : MAPPER.writeValueAsBytes(answer);
        exchange.getResponseHeaders().add("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, out.length == 0 ? -1 : out.length);
        try (OutputStream o = exchange.getResponseBody()) {
            o.write(out);
        }
    }

    /** The username whose HTTP Basic credentials match, or null. */
    private static String signedIn(String authorization) {
        if (authorization == null || !authorization.startsWith("Basic ")) return null;
        String[] credentials;
        try {
            credentials = new String(Base64.getDecoder().decode(authorization.substring(6).trim()), StandardCharsets.UTF_8).split(":", 2);
        } catch (IllegalArgumentException e) {
            return null;
        }
        ObjectNode user = users.get(credentials[0]);
        return user != null && credentials.length == 2 && user.path("password").asText().equals(credentials[1]) ? credentials[0] : null;
    }

    private static ObjectNode withoutPassword(ObjectNode user) {
        ObjectNode copy = user.deepCopy();
        copy.remove("password");
        return copy;
    }

    private static byte[] readAll(HttpExchange exchange) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = exchange.getRequestBody().read(buffer)) > 0; ) bytes.write(buffer, 0, n);
        return bytes.toByteArray();
    }
}
