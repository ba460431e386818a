/*
 * A theme model that Gson fills; StartResponse.theme carries it, and LauncherActivity stores it in
 * SharedPref.
 */
package com.obvomex.ObvoMex.api.model.response.obvomex;

/** The main theme info: the header colour the screens paint their toolbar with. */
public class FeaturedFeeds {
    private String header_theme_color;

    public String getHeader_theme_color() {
        return header_theme_color;
    }
}
