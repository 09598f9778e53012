/*
 * A home-screen widget provider whose layout opens StartupActivity when its start button or logo
 * is tapped. Each update rebuilds the RemoteViews and pushes them to every widget instance.
 */
package com.alrevel.mobilemeter.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import com.alrevel.airflowhood.R;
import com.alrevel.mobilemeter.StartupActivity;

public class PredictAirWidgetProvider extends AppWidgetProvider {

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {

		// The appWidgetIds argument is ignored; the ids are fetched again for this provider, so
		// every placed instance of this widget is refreshed.
		int[] predictAirWidgetId = appWidgetManager.getAppWidgetIds(new ComponentName(context, PredictAirWidgetProvider.class));

		for (int predictAirWidgetID : predictAirWidgetId) {
			
			RemoteViews displayPredictAirWidget = new RemoteViews(context.getPackageName(), R.layout.predictair_widget_layout);
			
			// Start the Startup Activity
			PendingIntent pendingIntent =  PendingIntent.getActivity(context, 0, new Intent(context, StartupActivity.class), 0);

			// Link Activity and touch event to Button and Logo
			displayPredictAirWidget.setOnClickPendingIntent(R.id.btn_start_mobilemeter, pendingIntent);

			// The button and the logo share one PendingIntent, so both taps open the same
			// activity.
			displayPredictAirWidget.setOnClickPendingIntent(R.id.velletia_logo, pendingIntent);
			

			// Poke updated view to AppWidgetManager
			appWidgetManager.updateAppWidget(predictAirWidgetID, displayPredictAirWidget);
		}
	}
}
