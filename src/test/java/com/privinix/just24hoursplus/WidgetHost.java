package com.privinix.just24hoursplus;

import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.Bundle;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * The start: plays the launcher's and the system's part for both widgets, with Robolectric as
 * their host. Run it with -Dtest=WidgetHost -Dwidth=W -Dheight=H (dp), and -Dsdk=N for the Android
 * version it stands in (26, Android 8.0, by default).
 */
@RunWith(RobolectricTestRunner.class)
public class WidgetHost {

    /**
     * Ids count up from 1 and are never handed out twice, so each bind gets an id that no earlier
     * widget in the run holds.
     */
    private static int lastId;

    static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    static AppWidgetManager manager() {
        return AppWidgetManager.getInstance(context());
    }

    /** Stands in a device running the given Android version. */
    static void standIn(int sdk) {
        // SDK_INT is final, so it is set by reflection. The value stays in force for every later
        // call until it is set again.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
    }

    /** Binds a new widget of the provider, as a launcher does, and returns its id. */
    static int bind(Class<?> provider) {
        int id = ++lastId;
        shadowOf(manager()).bindAppWidgetId(id, new ComponentName(context(), provider));
        return id;
    }

    /** Hands the intent to the receiver that the manifest names for it, as Android does. */
    static void deliver(Intent intent) throws Exception {
        // The component is set, so only that provider's receiver matches. If the manifest names
        // none, nothing is delivered and no error is raised.
        for (ResolveInfo info : context().getPackageManager().queryBroadcastReceivers(intent, 0)) {
            // Each delivery gets a new receiver made through its no-argument constructor, so no
            // state carries over between broadcasts in receiver fields.
            BroadcastReceiver receiver = (BroadcastReceiver) Class.forName(info.activityInfo.name)
                    .getDeclaredConstructor().newInstance();
            receiver.onReceive(context(), intent);
        }
    }

    static void update(Class<?> provider, int id) throws Exception {
        // Only the one given id is updated, even when other widgets of the provider are bound.
        deliver(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                .setComponent(new ComponentName(context(), provider))
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {id}));
    }

    static void resize(Class<?> provider, int id, int width, int height) throws Exception {
        Bundle options = new Bundle();
        // Only the maximum sizes are given, in dp.
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH, width);
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, height);
        deliver(new Intent(AppWidgetManager.ACTION_APPWIDGET_OPTIONS_CHANGED)
                .setComponent(new ComponentName(context(), provider))
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_OPTIONS, options));
    }

    /** The clock as the widget shows it. */
    static TextView clock(int id) {
        // This finds the views the provider last pushed for this id, so it fails if no update has
        // run yet.
        return shadowOf(manager()).getViewFor(id).findViewById(R.id.textClock);
    }

    static String saved() {
        // This shows "{}" while nothing is saved.
        return context().getSharedPreferences("UserInfo", Context.MODE_PRIVATE).getAll().toString();
    }

    @Test
    public void start() throws Exception {
        standIn(Integer.getInteger("sdk", Build.VERSION_CODES.O));
        int time = bind(just24Widget.class);
        int date = bind(Just24DateWidget.class);
        int width = Integer.getInteger("width", 200);
        int height = Integer.getInteger("height", 100);
        // The second update shows whether a fitted size survives being placed again.
        for (String step : new String[] {"update", "resize " + width + "x" + height + " dp", "update"}) {
            for (int id : new int[] {time, date}) {
                // Ids are distinct, so the id alone picks its provider.
                Class<?> provider = id == time ? just24Widget.class : Just24DateWidget.class;
                if (step.equals("update")) update(provider, id);
                else resize(provider, id, width, height);
            }
            // Text sizes are in px.
            System.out.printf("%-20s time widget %d: %5.1f px   date widget %d: %5.1f px   saved %s%n",
                    step, time, clock(time).getTextSize(), date, clock(date).getTextSize(), saved());
        }
    }
}
