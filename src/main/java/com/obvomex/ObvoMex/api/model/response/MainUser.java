/*
 * A read-only model that Gson fills, with field names matching the answer's JSON keys;
 * StartResponse.user carries it into AppSession.
 */
package com.obvomex.ObvoMex.api.model.response;

/** The signed-in user, as the server's session answer gives it. */
public class MainUser {
    private String _id;
    private String username;
    private boolean guest;
    private boolean obvoMexVip;

    public String get_id() {
        return _id;
    }

    public String getUsername() {
        return username;
    }

    public boolean isGuest() {
        return guest;
    }

    public boolean isObvoMexVip() {
        return obvoMexVip;
    }
}
