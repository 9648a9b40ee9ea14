/*
 * Stand-in for SDL's Java activity, which no package registry serves (it ships only inside SDL's
 * own source tree). It keeps just what MuActivity relies on: getLibraries() names the native
 * libraries and onCreate loads each of them. Where one can't be loaded, as here where the native
 * game is absent, the error's text is shown on screen instead of crashing. Nothing else of SDL.
 */
package org.libsdl.app;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

public class SDLActivity extends Activity {

    /**
     * Names of the native libraries to load, in order; the default loads nothing, so what is
     * loaded is what the subclass names.
     */
    protected String[] getLibraries() {
        return new String[0];
    }

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        for (String library : getLibraries()) {
            try {
                System.loadLibrary(library);
            } catch (UnsatisfiedLinkError | SecurityException e) {
                TextView error = new TextView(this);
                error.setText("No se pudo cargar la biblioteca " + library + ": " + e.getMessage());
                setContentView(error);
                return;
            }
        }
    }
}
