/*
 * Sizes the clock text of a home-screen date widget to the widget's reported bounds and keeps that
 * size across updates. When the launcher reports new options on API 16 through 26, refitClockText
 * grows a test string of the current time until it reaches the bounds, scales it, applies it to
 * the textClock view and stores it in the "UserInfo" preferences under the widget id. onUpdate
 * first pushes the plain layout for each id, then on the same API range reads the stored size back
 * and pushes it again.
 */
package com.privinix.just24hoursplus;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.widget.RemoteViews;

import java.text.SimpleDateFormat;
import java.util.Date;

// simple date widget
public class Just24DateWidget extends AppWidgetProvider {

    /**
     * Pushes the bare layout as a full update with no size action, so the widget shows the
     * layout's own text size until onUpdate applies a stored one.
     */
    static void updateAppWidget(Context context, AppWidgetManager appWidgetManager,
                                int appWidgetId) {

        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.just24_date_widget);
        appWidgetManager.updateAppWidget(appWidgetId, views);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {

        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.just24_date_widget);

        // Same preferences file that refitClockText writes: the widget id as a decimal string maps
        // to an int pixel size.
        SharedPreferences preferences = context.getSharedPreferences("UserInfo", Context.MODE_PRIVATE);

        // update widget(s)
        for (int id: appWidgetIds) {
            updateAppWidget(context, appWidgetManager, id);

            // Outside API 16 to 26 the widget keeps the layout's own text size, matching the guard
            // in onAppWidgetOptionsChanged; a widget with no saved entry gets the default of 16
            // px.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && Build.VERSION.SDK_INT <= Build.VERSION_CODES.O) {
                // saved (recalculated) text size for widget clock
                int size = preferences.getInt(String.valueOf(id), 16);

                // refresh clock text size
                views.setTextViewTextSize(R.id.textClock, TypedValue.COMPLEX_UNIT_PX, size);
                appWidgetManager.updateAppWidget(id, views);
            }
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Delegating to the superclass is what dispatches update and options broadcasts to
        // onUpdate and onAppWidgetOptionsChanged.
        super.onReceive(context, intent);
    }

    @Override
    public void onEnabled(Context context) {}

    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager,
                                          int appWidgetId, Bundle newOptions) {

        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions);

        // only Jelly Bean through Oreo
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && Build.VERSION.SDK_INT <= Build.VERSION_CODES.O) {
            refitClockText(context, appWidgetManager, appWidgetId, newOptions);
        }
    }

    // widget text size
    private void refitClockText(Context context, AppWidgetManager appWidgetManager,
                                int id, Bundle newOptions) {

        // requested width and height in dp
        int width = newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH);
        // Both are 0 when the bundle lacks the key, which later skips the whole refit, so nothing
        // is saved or pushed.
        int height = newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT);

        // requested width and height, taken as px
        int width_px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, width, context.getResources().getDisplayMetrics());
        // COMPLEX_UNIT_PX returns the value unchanged, so these hold the same numbers as width and
        // height.
        int height_px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, height, context.getResources().getDisplayMetrics());

        // calculate for current time/widget size (hours:mins)
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.just24_date_widget);
        // kk gives hours 01 to 24, so the measured string is always five characters, such as
        // 09:41, taken at the moment the options change.
        String time = new SimpleDateFormat("kk:mm").format(new Date());

        int min = 2;
        float size = min;

        if (width_px > 0 && height_px > 0) {
            Paint paint = new Paint();
            Rect bounds = new Rect();

            boolean loop = true;
            // Steps the size up by 2 from 2 and stops at the first size whose bounds reach the
            // width or come within 10 of the height, so the kept size is the first one that does
            // not fit; e.g. if 38 fits and 40 does not, size ends at 40.
            while (loop) {
                paint.setTextSize(size);
                paint.getTextBounds(time, 0, time.length(), bounds);
                if (bounds.width() < width_px && bounds.height() < height_px - 10) {
                    size = size + min;
                } else
                    loop = false;
            }
            // Scaled by density and then halved: at density 3.0 a size of 40 gives 60 px, at
            // density 2.0 it stays 40.
            float px_size = size * context.getResources().getDisplayMetrics().density;
            px_size = px_size/2;

            // update clock text size
            views.setTextViewTextSize(R.id.textClock, TypedValue.COMPLEX_UNIT_PX, px_size);

            // save text size for widget id for later
            SharedPreferences preferences = context.getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();
            // Truncated to int, so 60.5 is saved as 60, which onUpdate later applies.
            editor.putInt(String.valueOf(id), (int) px_size);
            editor.apply();

            // update widget
            appWidgetManager.updateAppWidget(id, views);
        }
    }

    @Override
    public void onDisabled(Context context) {}
}
