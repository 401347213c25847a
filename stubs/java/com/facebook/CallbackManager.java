// Stand-in for the Facebook SDK: see com.facebook.login.LoginManager.
package com.facebook;

import android.content.Intent;

import java.util.HashMap;
import java.util.Map;

/**
 * Routes activity results of the Facebook login and share screens to the callbacks registered
 * for their request codes.
 */
public interface CallbackManager {

    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    /** Registers a handler for one request code; the stand-in's login and share use it. */
    void registerCallback(int requestCode, ResultHandler handler);

    interface ResultHandler {
        boolean onActivityResult(int resultCode, Intent data);
    }

    class Factory {
        public static CallbackManager create() {
            return new CallbackManager() {
                private final Map<Integer, ResultHandler> handlers = new HashMap<>();

                @Override
                public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
                    ResultHandler handler = handlers.get(requestCode);
                    return handler != null && handler.onActivityResult(resultCode, data);
                }

                @Override
                public void registerCallback(int requestCode, ResultHandler handler) {
                    handlers.put(requestCode, handler);
                }
            };
        }
    }
}
