/*
 * Runs the app as an SDL activity, changing only which native library SDL loads before starting:
 * the one named "main".
 */
package com.jalmevik.client;

import org.libsdl.app.SDLActivity;

public class MuActivity extends SDLActivity {
    /**
     * Called by SDL before loading the native shared libraries.
     *
     * @return names of shared libraries to be loaded.
     */
    @Override
    protected String[] getLibraries() {
        return new String[] {
            "main"
        };
    }
}
