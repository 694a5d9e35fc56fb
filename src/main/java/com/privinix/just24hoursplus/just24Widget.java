/*
 * Fits the clock text of a time-only widget to the size the launcher reports, on API 16 through 26
 * only. onAppWidgetOptionsChanged reads the max width and height, measures the current time
 * through refitClockText, scales the result by density and a half, and pushes it to the textClock
 * view. Unlike the date widget, no size is stored, and onUpdate only pushes the plain layout for
 * each id.
 */
package com.privinix.just24hoursplus;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.widget.RemoteViews;

import java.text.SimpleDateFormat;
import java.util.Date;

// 24hrs widget (time only)
public class just24Widget extends AppWidgetProvider {

    static void updateAppWidget(Context context, AppWidgetManager appWidgetManager,
                                int appWidgetId) {

        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.just24_widget);
        appWidgetManager.updateAppWidget(appWidgetId, views);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {

        // update widget(s)
        for (int id: appWidgetIds) {
            // Each id gets the plain layout with no text-size action, so the fitted size comes
            // only from onAppWidgetOptionsChanged.
            updateAppWidget(context, appWidgetManager, id);
        }
    }

    @Override
    public void onEnabled(Context context) {
    }

    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager,
                                          int appWidgetId, Bundle newOptions) {

        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions);

        // only Jelly Bean through Oreo
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && Build.VERSION.SDK_INT <= Build.VERSION_CODES.O) {

            // requested width and height in dp
            int width = newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH);
            int height = newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT);

            // requested width and height, taken as px
            int width_px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, width, context.getResources().getDisplayMetrics());
            // COMPLEX_UNIT_PX returns the value unchanged, so these equal the dp numbers read
            // above.
            int height_px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, height, context.getResources().getDisplayMetrics());

            // calculate for current time/widget size (hours:mins)
            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.just24_widget);
            String time = new SimpleDateFormat("kk:mm").format(new Date());

            // update clock text size
            float size = this.refitClockText(time, height_px, width_px);
            size = size * context.getResources().getDisplayMetrics().density;
            // At density 2.0 the returned size passes through unchanged; a 0 from refitClockText
            // stays 0 and stops the update below.
            size = size/2;
            views.setTextViewTextSize(R.id.textClock, TypedValue.COMPLEX_UNIT_PX, size);

            // update widget, unless a zero or missing width or height gave no size
            if (size > 0)
                appWidgetManager.updateAppWidget(appWidgetId, views);
        }
    }

    // widget text size
    private float refitClockText(String time, int height, int width) {

        int min = 2;
        float size = min;

        if (width > 0 && height > 0) {
            Paint paint = new Paint();
            Rect bounds = new Rect();

            boolean loop = true;
            while (loop) {
                paint.setTextSize(size);
                paint.getTextBounds(time, 0, time.length(), bounds);
                // Unlike the date widget there is no 10 px height margin; growth stops at the
                // first step of 2 whose bounds reach either full limit, and that first non-fitting
                // size is returned, e.g. 36 fits, 38 does not, so 38 is returned.
                if (bounds.width() < width && bounds.height() < height) {
                    size = size + min;
                } else
                    loop = false;
            }
            return size;
        }
        // A zero width or height gives 0, and the caller then keeps the old size.
        return 0;
    }

    @Override
    public void onDisabled(Context context) {
    }
}
