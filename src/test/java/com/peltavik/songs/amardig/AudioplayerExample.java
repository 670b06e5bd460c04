package com.peltavik.songs.amardig;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.media.MediaPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/**
 * The start, with Robolectric as the host: starts the player screen, runs the services that the
 * app starts, and prints what the screen shows. With -Dtap=TITLE it taps that track and prints its
 * song info; with -Dplay too it presses Play and prints what plays. Run it with the README's start
 * command.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioplayerExample {

    @Test
    public void start() {
        // The host runs background tasks at once, and stands in for the decoder: any file plays 500 ms.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
        Host host = new Host();
        // Created before the screen so that binding to this service during setup returns this
        // instance.
        host.service(AudioCacheService.class);
        ActivityController<AudioplayerActivity> screen =
                Robolectric.buildActivity(AudioplayerActivity.class).setup();
        AudioplayerActivity activity = screen.get();
        // Runs the services that the screen started during setup, and any they start in turn.
        host.run();

        System.out.println("Tracks on the player screen:");
        for (String title : AudioplayerActivityTest.shownTitles(activity))
            System.out.println("  " + title);

        String tap = System.getProperty("tap");
        if (tap != null) {
            AudioplayerActivityTest.tap(host, activity, tap);
            AlertDialog songInfo = AudioplayerActivityTest.songInfoDialog();
            System.out.println("Song info of " + tap + ":");
            // Indents each message line; with no dialog shown, the latest toast is printed
            // instead.
            System.out.println(songInfo != null ? "  " + shadowOf(songInfo).getMessage().toString().replace("\n", "\n  ")
                    : "  (none) " + ShadowToast.getTextOfLatestToast());
            if (System.getProperty("play") != null) {
                activity.findViewById(R.id.play).performClick();
                host.run();
                System.out.println("Play: " + ShadowToast.getTextOfLatestToast());
                // Gets the running instance. If Play started none, this creates a fresh one, whose
                // player may be null.
                MediaPlayer player = host.service(AudioService.class).player;
                for (Intent started : host.started) {
                    // Only starts of the audio service are printed, and each start's data path
                    // names the file it played.
                    if (player != null && started.getComponent().getClassName().equals(AudioService.class.getName())) {
                        File file = new File(started.getData().getPath());
                        System.out.println("  " + file + " (" + file.length() + " bytes), " + shadowOf(player).getState());
                    }
                }
            }
        }
        screen.destroy();
        host.destroy();
    }
}
