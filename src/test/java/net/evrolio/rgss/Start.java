package net.evrolio.rgss;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.ListView;

import example.StandInServers;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app in its host, Robolectric: the stand-in servers of stubs/, then the manifest's
 * launcher activity, and prints what the launcher lists. Not a test: the README's start command
 * runs it; the download server serves the folder named by -Ddownloads (stubs/downloads).
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        StandInServers.start(new File(System.getProperty("downloads", "stubs/downloads")));
        try {
            Application app = RuntimeEnvironment.getApplication();
            Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            Activity launcher = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch)
                    .setup().get();

            ListView list = launcher.findViewById(android.R.id.list);
            System.out.println("Games in " + GameManager.get().getGamePath() + " and /sdcard/Download/:");
            for (int i = 0; i < list.getCount(); i++) {
                System.out.println("  " + list.getItemAtPosition(i));
            }
        } finally {
            StandInServers.stop();
        }
    }
}
