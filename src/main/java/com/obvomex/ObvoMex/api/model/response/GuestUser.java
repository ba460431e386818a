/*
 * Turns another user's id and name into a Bundle for ApplicationPager.openProfile.
 */
package com.obvomex.ObvoMex.api.model.response;

import android.os.Bundle;

/** A user other than the signed-in one, handed to the profile screen as a bundle. */
public class GuestUser {
    private String _id;
    private String username;

    public void set_id(String _id) {
        this._id = _id;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    /**
     * The keys are "_id" and "username"; a field that was never set is stored as a null value
     * under its key.
     */
    public Bundle toBundle() {
        Bundle bundle = new Bundle();
        bundle.putString("_id", _id);
        bundle.putString("username", username);
        return bundle;
    }
}
