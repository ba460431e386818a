/*
 * Keeps the signed-in user and the client settings in one instance for the whole process.
 * LauncherActivity writes both after each successful start call, and both stay null until the
 * first one succeeds.
 */
package com.obvomex.ObvoMex;

import com.obvomex.ObvoMex.api.model.response.MainUser;
import com.obvomex.ObvoMex.api.model.response.obvomex.ObvoMexClient;

/** Who is signed in and the client settings, for the life of the process. */
public class AppSession {
    /**
     * Created when the class loads, so getInstance never returns null.
     */
    private static final AppSession instance = new AppSession();
    private MainUser mainUser;
    private ObvoMexClient obvoMexClient;

    public static AppSession getInstance() {
        return instance;
    }

    public MainUser getMainUser() {
        return mainUser;
    }

    public void setMainUser(MainUser mainUser) {
        this.mainUser = mainUser;
    }

    public ObvoMexClient getObvoMexClient() {
        return obvoMexClient;
    }

    public void setObvoMexClient(ObvoMexClient obvoMexClient) {
        this.obvoMexClient = obvoMexClient;
    }
}
