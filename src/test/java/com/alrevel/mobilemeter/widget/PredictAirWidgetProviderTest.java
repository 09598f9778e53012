/*
 * Checks that the home-screen widget from PredictAirWidgetProvider wires both its start button and
 * its logo to open the app. Each view is clicked in turn, and the next activity Robolectric
 * records as started must be the package's launch activity.
 */
package com.alrevel.mobilemeter.widget;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.view.View;

import com.alrevel.airflowhood.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The home-screen widget: an update sets the start button and the logo to open the app's launcher activity. */
@RunWith(RobolectricTestRunner.class)
public class PredictAirWidgetProviderTest {
    @Test
    public void updateSetsButtonAndLogoToStartTheLauncher() {
        Application app = RuntimeEnvironment.getApplication();
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        // Robolectric's widget manager shadow creates a widget instance for this provider and
        // layout, and returns the view inflated from the views the provider set.
        View widget = widgets.getViewFor(widgets.createWidget(PredictAirWidgetProvider.class, R.layout.predictair_widget_layout));
        String launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()).getComponent().getClassName();
        for (int id : new int[]{R.id.btn_start_mobilemeter, R.id.velletia_logo}) {
            widget.findViewById(id).performClick();
            // getNextStartedActivity removes the intent it returns, so the second loop pass sees
            // the logo's click and not the button's again.
            Intent started = shadowOf(app).getNextStartedActivity();
            assertEquals(launcher, started.getComponent().getClassName());
        }
    }
}
