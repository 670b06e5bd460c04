package com.peltavik.songs.amardig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The start, with Robolectric as the host: starts the player screen, runs the services that the
 * app starts, and prints what the screen shows. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioplayerExample {

    @Test
    public void start() {
        Host host = new Host();
        host.service(AudioCacheService.class);
        ActivityController<AudioplayerActivity> screen =
                Robolectric.buildActivity(AudioplayerActivity.class).setup();
        AudioplayerActivity activity = screen.get();
        host.run();

        System.out.println("Tracks on the player screen:");
        for (String title : AudioplayerActivityTest.shownTitles(activity))
            System.out.println("  " + title);
        screen.destroy();
        host.destroy();
    }
}
