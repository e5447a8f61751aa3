package com.evvimex.ojokolokolo;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * What the screens' tests share: the player service bound as the system would bind it, the services
 * that a screen starts run in turn, a screen opened from the start screen, and its track info.
 */
public abstract class ScreenTest {
    /** Screens opened by a test; they close after it, so no receiver outlives its test. */
    private static final List<ActivityController<?>> OPENED = new ArrayList<ActivityController<?>>();
    protected Application app;
    protected AudioService service;

    @Before
    public void bindPlayer() {
        app = RuntimeEnvironment.getApplication();
        // Robolectric's MediaPlayer stands in for the device's decoder: every track is a minute long.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        service = Robolectric.buildService(AudioService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), service.onBind(null));
    }

    @After
    public void closeScreens() {
        for (ActivityController<?> controller : OPENED) {
            controller.pause().stop().destroy();
        }
        OPENED.clear();
    }

    /** Runs the playlist manager and player intents that were started, as the system would. */
    protected void runStartedServices() {
        ShadowApplication shadow = shadowOf(app);
        for (Intent intent; (intent = shadow.getNextStartedService()) != null; ) {
            String name = intent.getComponent().getClassName();
            try {
                if (name.endsWith("_PlaylistManager")) {
                    @SuppressWarnings("unchecked")
                    Class<IntentService> manager = (Class<IntentService>) Class.forName(name);
                    Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
                    handle.setAccessible(true);
                    handle.invoke(Robolectric.buildIntentService(manager, intent).create().get(), intent);
                } else if (name.equals(AudioService.class.getName())) {
                    service.onStartCommand(intent, 0, 1);
                }
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Taps the screen on the start screen and returns it once its playlist has arrived. */
    protected <T extends Activity> T open(Class<T> screenClass) {
        StartActivity start = Robolectric.setupActivity(StartActivity.class);
        ListView list = (ListView) ((ViewGroup) start.findViewById(android.R.id.content)).getChildAt(0);
        list.performItemClick(null, java.util.Arrays.asList(StartActivity.SCREENS).indexOf(screenClass), 0);
        Intent opened = shadowOf(start).getNextStartedActivity();
        assertTrue(opened.getComponent().getClassName().equals(screenClass.getName()));
        ActivityController<T> controller = Robolectric.buildActivity(screenClass, opened).setup();
        OPENED.add(controller);
        runStartedServices();
        return controller.get();
    }

    protected static ActivityController<?> controllerOf(Activity screen) {
        for (ActivityController<?> controller : OPENED) {
            if (controller.get() == screen) return controller;
        }
        throw new AssertionError("not opened by this test");
    }

    protected static RecyclerView list(Activity screen) {
        return (RecyclerView) screen.findViewById(R.id.recycler);
    }

    /** Taps a row and runs what the tap started. */
    protected void tap(Activity screen, int row) {
        list(screen).findViewHolderForAdapterPosition(row).itemView.performClick();
        runStartedServices();
    }

    /**
     * Asks for the info of a row through its context menu (group 6) and returns the info dialog's
     * view once it shows that track. Robolectric prepares a managed dialog only when it first
     * creates it, so a test asks once.
     */
    protected static View trackInfo(Activity screen, int row, String title) {
        RoboMenuItem info = new RoboMenuItem(row);
        info.setGroupId(6);
        screen.onContextItemSelected(info);
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing() && dialog.findViewById(R.id.title_text) != null
                    && text(dialog.findViewById(R.id.scrollview), R.id.title_text).startsWith(title)) {
                return dialog.findViewById(R.id.scrollview);
            }
        }
        throw new AssertionError("no track info dialog for " + title);
    }

    protected static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** Opens the screen, sees its three tracks listed, taps one and hears it play. */
    protected <T extends Activity> T assertListedAndPlays(Class<T> screenClass, int row, String title) {
        T screen = open(screenClass);
        org.junit.Assert.assertEquals(3, list(screen).getAdapter().getItemCount());
        tap(screen, row);
        assertTrue(service.isPlaying());
        org.junit.Assert.assertEquals(title, service.getCurrentItem().title);
        return screen;
    }

    /** Track info on the live track shows what the stand-in stream server reports. */
    protected void assertLiveTrackInfo(Class<? extends Activity> screenClass) throws Exception {
        Activity screen = open(screenClass);
        streamserver.StreamServer server = new streamserver.StreamServer(8765, new byte[8000], 64, 100, "Now on air");
        try {
            View live = trackInfo(screen, 2, "Live");
            assertTrue(text(live, R.id.title_text).endsWith("Now on air"));
            assertTrue(text(live, R.id.shoutcast_text).contains(screen.getString(R.string.metadata_bitrate, 64)));
        } finally {
            server.stop();
        }
    }

    /** A live track whose lookup fails still gets its info dialog, without a stream status. */
    protected Activity assertFailedLookupShowsTheTrack(Class<? extends Activity> screenClass) {
        Activity screen = open(screenClass);
        View live = trackInfo(screen, 2, "Live");
        org.junit.Assert.assertEquals("Live", text(live, R.id.title_text));
        org.junit.Assert.assertEquals(View.GONE, live.findViewById(R.id.shoutcast_text).getVisibility());
        return screen;
    }
}
