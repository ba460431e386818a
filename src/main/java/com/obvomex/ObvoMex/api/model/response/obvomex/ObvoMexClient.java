/*
 * Client settings that Gson fills; the field names match the answer's snake_case keys, so renaming
 * a field stops it from being filled. LauncherActivity stores it in AppSession after each
 * successful start call.
 */
package com.obvomex.ObvoMex.api.model.response.obvomex;

/** The client settings the server hands out at the start. */
public class ObvoMexClient {
    private String coins_name;
    private String main_feed_header_theme_color;
    private String primary_color;
    private boolean access_user_profile_to_vip;
    private boolean new_subscription_enable;
    /**
     * A nested object, left null when the answer omits it.
     */
    private SubscriptionControlBean subscription_controls;

    public String getCoins_name() {
        return coins_name;
    }

    public String getMain_feed_header_theme_color() {
        return main_feed_header_theme_color;
    }

    public String getPrimary_color() {
        return primary_color;
    }

    public boolean isAccess_user_profile_to_vip() {
        return access_user_profile_to_vip;
    }

    public boolean isNew_subscription_enable() {
        return new_subscription_enable;
    }

    public SubscriptionControlBean getSubscription_controls() {
        return subscription_controls;
    }
}
