/*
 * Gives Robolectric tests helpers that act as the Android host would. Before each test it saves
 * the default time zone and locale and nulls the app's static singletons and flags by reflection.
 * After each test it tears down what the test started, newest first, and restores the zone and
 * locale. launch, launchNext and beginRide record their controllers in a shared list that
 * endProcess empties, so components must be started through them to be torn down. Other helpers
 * idle the main looper, click views and read their text, feed GPS fixes through the shadow
 * location manager, shift local time and store finished rides.
 */
package com.briralix.icycling;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.TextView;

import com.briralix.icycling.activity.HomeActivity;
import com.briralix.icycling.model.Route;
import com.briralix.icycling.service.TrackLocationManager;
import com.briralix.icycling.service.TrackService;
import com.briralix.icycling.util.DbUtils;
import com.briralix.icycling.util.StrUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ComponentController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

/**
 * Base of the app's tests: each runs on a fresh application, with the app's process-wide
 * singletons cleared as a new process would have them.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public abstract class AppTest {
    /**
     * Static so the static helpers can record controllers; it is cleared after every test, so no
     * component carries into the next one.
     */
    private static final List<ComponentController<?, ?>> sStarted = new ArrayList<ComponentController<?, ?>>();
    /**
     * Saved here and put back in endProcess, because setLocalNow changes the process-wide default
     * zone.
     */
    private TimeZone mTimeZone;
    private Locale mLocale;

    @Before
    public void newProcess() throws Exception {
        mTimeZone = TimeZone.getDefault();
        mLocale = Locale.getDefault();
        // A renamed field makes getDeclaredField throw here, which fails every test.
        setStatic(DbUtils.class, "instance", null);
        setStatic(IcyclingGlobal.class, "instance", null);
        setStatic(TrackLocationManager.class, "instance", null);
        setStatic(TrackService.class, "mRestRecord", null);
        setStatic(HomeActivity.class, "isExit", false);
    }

    /** Ends what the test started, newest first, as the host would when the process goes. */
    @After
    public void endProcess() {
        // Reverse order: beginRide adds the service after the home activity was launched, so the
        // service is destroyed before that activity.
        for (int i = sStarted.size() - 1; i >= 0; i--) {
            ComponentController<?, ?> controller = sStarted.get(i);
            try {
                // The list is private, and only launch and beginRide add to it, so anything that
                // is not an activity controller is a service controller.
                if (controller instanceof ActivityController) {
                    ((ActivityController<?>) controller).pause().stop().destroy();
                } else {
                    ((ServiceController<?>) controller).destroy();
                }
            } catch (RuntimeException alreadyGone) {
                // finished or destroyed by the test itself
            }
        }
        sStarted.clear();
        TimeZone.setDefault(mTimeZone);
        Locale.setDefault(mLocale);
    }

    /** Starts an activity as the host would, visible and resumed. */
    protected static <T extends Activity> T launch(Class<T> type, Intent intent) {
        // setup runs create, start, postCreate and resume, and makes the window visible.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        sStarted.add(controller);
        // Runs work the activity posted while starting, so the caller sees its settled state.
        idle();
        return controller.get();
    }

    protected static <T extends Activity> T launch(Class<T> type) {
        return launch(type, new Intent(RuntimeEnvironment.getApplication(), type));
    }

    /** Starts the activity that the given one asked for last. */
    protected static Activity launchNext(Activity from) throws ClassNotFoundException {
        // Takes the newest Intent started from this activity. Its class is loaded by the
        // component's name, so that Intent must be explicit, or getComponent returns null.
        Intent next = shadowOf(from).getNextStartedActivity();
        return launch(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next);
    }

    protected static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        // Lets a private field be written; set with a null target only works on a static field.
        field.setAccessible(true);
        field.set(null, value);
    }

    /** Moves the local time zone so that now is the given weekday at hour:30. */
    protected static void setLocalNow(int dayOfWeek, int hour) {
        // Calendar.getInstance uses the default zone, so setting UTC first makes the target's
        // fields read as UTC.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        long now = System.currentTimeMillis();
        Calendar target = Calendar.getInstance();
        target.setTimeInMillis(now);
        target.set(Calendar.DAY_OF_WEEK, dayOfWeek);
        target.set(Calendar.HOUR_OF_DAY, hour);
        target.set(Calendar.MINUTE, 30);
        // The gap from now to the target becomes the zone's raw offset. If now is Wednesday 10:00
        // UTC and Monday at 8 is asked, the target is Monday 08:30 of the same Calendar week, 49.5
        // h earlier. The offset is then -178200000 ms, and local time reads Monday 08:30 with
        // now's seconds kept.
        TimeZone.setDefault(new SimpleTimeZone((int) (target.getTimeInMillis() - now), "TEST"));
    }

    protected static void idle() {
        // Runs every task already due on the main looper without advancing its clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void idleFor(long millis) {
        // Advances the looper's clock and runs each task that falls due on the way, such as
        // delayed posts.
        shadowOf(Looper.getMainLooper()).idleFor(millis, TimeUnit.MILLISECONDS);
    }

    protected static void click(Activity activity, int id) {
        // performClick calls the view's listener directly; the idle then runs whatever the click
        // posted.
        activity.findViewById(id).performClick();
        idle();
    }

    protected static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    protected static String text(View root, int id) {
        // findViewById searches the whole tree under root; the cast fails if the id is not a
        // TextView.
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    protected static Dialog latestDialog() {
        return ShadowDialog.getLatestDialog();
    }

    protected static ShadowLocationManager gps() {
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.LOCATION_SERVICE);
        return shadowOf(manager);
    }

    /**
     * A GPS fix from the host, a second after the one before so that the service can time it, and
     * past the location manager's minimum update time.
     */
    protected static void gpsFix(double latitude, double longitude) throws InterruptedException {
        // The real sleep moves the wall clock that setTime reads below, while idleFor moves only
        // the main looper's clock, by ten seconds.
        Thread.sleep(1100);
        idleFor(10000);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setAccuracy(10);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        // The shadow delivers the fix to the listeners registered for the GPS provider; idle then
        // runs whatever they posted.
        gps().simulateLocation(fix);
        idle();
    }

    /** Begins a ride on the ride tab and creates the service the tab asked for, as the host would. */
    protected static void beginRide(Activity home) {
        // Enabled before the tap, so anything the tap checks finds GPS on.
        gps().setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        click(home, R.id.btn_home_begin);
        // The tap only records the start request, so the service is built from that same Intent,
        // and only create is run, as the host would. Without a started service this Intent is
        // null.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        ServiceController<TrackService> controller = Robolectric.buildService(TrackService.class, started).create();
        sStarted.add(controller);
        // Lists TrackService as running in the shadow ActivityManager, so code that asks the
        // system for its running services finds it.
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(home, TrackService.class);
        ActivityManager manager = (ActivityManager) home.getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(manager).setServices(Collections.singletonList(running));
    }

    /** Stores a finished ride as the service and finish screen leave it. */
    protected static Route saveRoute(Date created, double distance, long totalTime, double topSpeed) {
        Route route = new Route();
        route.setRouteId(StrUtils.uuid());
        route.setCreatedTime(StrUtils.dateToString(created));
        // Saved with only the id and created time, then updated with the totals in a second step.
        DbUtils.getInstance().saveRoute(route);
        route.setTotalDistance(distance);
        route.setTotalTime(totalTime);
        route.setTopSpeed(topSpeed);
        // totalTime is taken as seconds: 3600 gives an arrived time one hour after the created
        // time.
        route.setArrivedTime(StrUtils.dateToString(new Date(created.getTime() + totalTime * 1000)));
        DbUtils.getInstance().updateRoute(route);
        return route;
    }
}
