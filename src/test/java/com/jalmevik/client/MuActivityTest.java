package com.jalmevik.client;

import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MuActivityTest {

    /** The native game is absent here, so the screen names the library SDL tried to load. */
    @Test
    public void loadsTheLibraryNamedMain() {
        Activity game = Robolectric.buildActivity(MuActivity.class).setup().get();
        assertTrue(String.join(" ", Launcher.visibleTexts(game)).contains("main"));
    }
}
