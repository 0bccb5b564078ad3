package com.mineTro.vrcameraphone.testing;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import standin.server.StandInServer;

/**
 * Accounts on the stand-in server for tests: a new e-mail account, verified through the link of the
 * mail that the server keeps in its outbox, and its session. Starts the server first (once per JVM);
 * call it before anything loads Globals.
 */
public final class ServerAccounts {
    public static final String PASSWORD = "secret1";
    static final OkHttpClient HTTP = new OkHttpClient();

    private ServerAccounts() {
    }

    /** Signs up a new e-mail account with PASSWORD, verifies it and answers its e-mail address. */
    public static String newVerifiedAccount() throws IOException {
        StandInServer.ensureStarted();
        String server = System.getProperty("vrcamera.server");
        String email = "user-" + UUID.randomUUID() + "@example.com";
        body(new Request.Builder().url(server + "/vrcam-test-api/api/v2/users/signup/").post(new FormBody.Builder()
                .add("email", email).add("password", PASSWORD).add("country", "TW").build()).build());
        Matcher link = Pattern.compile("href=\"([^\"]*/portal/verify[^\"]*)\"").matcher(mailbox(email));
        if (!link.find()) {
            throw new IOException("no verification mail for " + email);
        }
        body(new Request.Builder().url(link.group(1)).build());
        return email;
    }

    /** Signs in with e-mail and PASSWORD: {session token, user id}. */
    public static String[] signIn(String email) throws IOException {
        JsonObject login = JsonParser.parseString(body(new Request.Builder()
                .url(System.getProperty("vrcamera.server") + "/vrcam-test-api/api/v1/users/login/")
                .post(new FormBody.Builder().add("email", email).add("password", PASSWORD).build()).build())).getAsJsonObject();
        return new String[]{login.get("sessionToken").getAsString(), login.get("objectId").getAsString()};
    }

    /** The mails the stand-in server has "sent" to the address (its outbox page). */
    public static String mailbox(String email) throws IOException {
        return body(new Request.Builder().url(System.getProperty("vrcamera.server") + "/portal/mail?to="
                + URLEncoder.encode(email, StandardCharsets.UTF_8)).build());
    }

    static String body(Request request) throws IOException {
        try (Response response = HTTP.newCall(request).execute()) {
            return response.body().string();
        }
    }
}
