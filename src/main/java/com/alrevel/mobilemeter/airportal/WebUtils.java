/*
 * Talks JSON to AirPortal over HttpURLConnection. Each public call copies the current handler and
 * hands a Runnable to start. The thread calls request, parses the reply with the shared
 * ObjectMapper and calls exactly one handler method for the outcome. login and createUser fill the
 * user and authorization fields, which loadProjects and postProject then send; before any login
 * those two send no Authorization header.
 */
package com.alrevel.mobilemeter.airportal;

import android.content.Context;
import android.preference.PreferenceManager;
import android.util.Base64;

import com.alrevel.airflowhood.R;
import com.alrevel.management.types.Project;
import com.alrevel.mobilemeter.MobileMeterApplication;
import com.alrevel.mobilemeter.util.Branch;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import org.apache.commons.io.IOUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

/**
 * Client of the AirPortal web service. Every request runs on its own thread, and its result goes
 * to the handler that was set when the request was made, from that thread. The service's address
 * is the "air_portal_url" preference, by default R.string.air_portal_url. After a login, requests
 * carry the user's credentials as HTTP Basic authorization.
 */
public class WebUtils {

    public interface WebHandler {
        void onLoginSucessful(User user);

        void onLoginFailure(Exception e);

        void onPostSuccess();

        void onPostFailure(Exception e);

        void onProjectsLoaded(List<? extends Project> projectList);

        void onRetreivalFailure(String type, Exception e);
    }

    public static final String URL_PREFERENCE_KEY = "air_portal_url";
    /**
     * The single client, so user and authorization are shared by every caller: one login serves
     * the whole app.
     */
    private static final WebUtils instance = new WebUtils();
    /**
     * Shared by all request threads; Jackson's ObjectMapper can be used concurrently once it is
     * configured.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    /**
     * Worker threads never read this field: each call copies it first, so a later setHandler does
     * not redirect a request already started.
     */
    private WebHandler handler;
    private volatile User user;
    /**
     * Full "Basic ..." header value, null until a login succeeds; volatile because request threads
     * write it and later requests read it.
     */
    private volatile String authorization;

    public static WebUtils getInstance() {
        return instance;
    }

    public WebUtils setHandler(WebHandler handler) {
        this.handler = handler;
        return this;
    }

    public User getUser() {
        return user;
    }

    public boolean isLoggedIn() {
        return user != null;
    }

    /**
     * GET login with the credentials; the service answers with the user.
     */
    public void login(final String username, final String password) {
        final WebHandler h = handler;
        start(new Runnable() {
            @Override
            public void run() {
                login(h, username, password);
            }
        });
    }

    /**
     * POST users with the new user, then logs in as that user.
     */
    public void createUser(final User newUser) {
        // The post goes without credentials. A 2xx reply fires onPostSuccess and then a login that
        // reports to the same handler, so that handler sees two callbacks.
        final WebHandler h = handler;
        start(new Runnable() {
            @Override
            public void run() {
                try {
                    request("POST", "users", MAPPER.writeValueAsString(newUser), null);
                } catch (IOException e) {
                    h.onPostFailure(e);
                    return;
                }
                h.onPostSuccess();
                login(h, newUser.getUsername(), newUser.getPassword());
            }
        });
    }

    /**
     * GET projects: a JSON array of projects, each with its transactions.
     */
    public void loadProjects() {
        final WebHandler h = handler;
        start(new Runnable() {
            @Override
            public void run() {
                List<Branch> projects;
                try {
                    // A failed parse and a non-2xx reply both arrive as IOException and are
                    // reported under the type "projects".
                    projects = MAPPER.readValue(request("GET", "projects", null, authorization),
                            new TypeReference<List<Branch>>() {});
                } catch (IOException e) {
                    h.onRetreivalFailure("projects", e);
                    return;
                }
                h.onProjectsLoaded(projects);
            }
        });
    }

    /**
     * POST projects with the branch under its root name "Project".
     */
    public void postProject(final Branch branch) {
        final WebHandler h = handler;
        start(new Runnable() {
            @Override
            public void run() {
                try {
                    request("POST", "projects",
                            MAPPER.writer(SerializationFeature.WRAP_ROOT_VALUE).writeValueAsString(branch), authorization);
                } catch (IOException e) {
                    h.onPostFailure(e);
                    return;
                }
                h.onPostSuccess();
            }
        });
    }

    private void login(WebHandler h, String username, String password) {
        try {
            // NO_WRAP keeps the Base64 text on one line, since a line break would end the header
            // value.
            String credentials = "Basic " + Base64.encodeToString((username + ":" + password).getBytes("UTF-8"), Base64.NO_WRAP);
            User loggedIn = MAPPER.readValue(request("GET", "login", null, credentials), User.class);
            // Stored only after the GET succeeded and its body parsed, so a failed login keeps any
            // earlier session.
            authorization = credentials;
            user = loggedIn;
        } catch (IOException e) {
            h.onLoginFailure(e);
            return;
        }
        h.onLoginSucessful(user);
    }

    private static void start(Runnable request) {
        // Starts one new thread per request; none is reused, joined or cancelled here.
        new Thread(request, "WebUtils").start();
    }

    private static String request(String method, String path, String body, String authorization) throws IOException {
        Context context = MobileMeterApplication.getInstance();
        // The base is joined to the path with no separator, so the preference must end with "/": a
        // base ending "api/" gives "api/projects".
        String base = PreferenceManager.getDefaultSharedPreferences(context)
                .getString(URL_PREFERENCE_KEY, context.getString(R.string.air_portal_url));
        HttpURLConnection connection = (HttpURLConnection) new URL(base + path).openConnection();
        try {
            connection.setRequestMethod(method);
            connection.setRequestProperty("Accept", "application/json");
            if (authorization != null) {
                connection.setRequestProperty("Authorization", authorization);
            }
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                OutputStream out = connection.getOutputStream();
                // Closing the stream completes the body before getResponseCode reads the reply.
                out.write(body.getBytes("UTF-8"));
                out.close();
            }
            int code = connection.getResponseCode();
            // Integer division keeps only the status class: 204 gives 2 and passes, while 301
            // gives 3 and 404 gives 4, and both throw with the status line.
            if (code / 100 != 2) {
                throw new IOException(method + " " + path + ": HTTP " + code + " " + connection.getResponseMessage());
            }
            return IOUtils.toString(connection.getInputStream(), "UTF-8");
        } finally {
            // Runs whether the body was read or an exception was thrown, so no connection is left
            // open.
            connection.disconnect();
        }
    }
}
