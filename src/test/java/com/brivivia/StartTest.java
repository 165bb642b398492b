/*
 * Checks what MainActivity shows right after start, both logged out and logged in. Also checks
 * that the bottom navigation and logout swap the fragment, the title and the header icons. The
 * login state comes from the login_status string in the app's shared preferences, written before
 * start so the activity reads it. Header views are static fields of MainActivity and are read
 * directly.
 */
package com.brivivia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brivivia.fragments.ContactFragment;
import com.brivivia.fragments.InvertersFragment;
import com.brivivia.fragments.LoginFragment;
import com.brivivia.fragments.SettingsFragment;
import com.brivivia.fragments.TabFragment;
import com.brivivia.fragments.UserDashboardFragment;
import com.brivivia.inverter.MainActivity;
import com.brivivia.inverter.R;
import com.brivivia.services.DiscoveryMessageService;
import com.brivivia.services.MainService;
import com.brivivia.util.Constants;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** The start and the about screen. */
public class StartTest extends AppTest {

    @Test
    public void startShowsLoginWithHeaderNavigationAndServices() {
        start();
        assertTrue(shown() instanceof LoginFragment);
        assertEquals("Login", title());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.et_Email).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.et_Password).getVisibility());
        assertEquals(View.VISIBLE, MainActivity.bottomNavigation.getVisibility());
        assertEquals(View.GONE, MainActivity.IV_logout.getVisibility());
        // start leaves the activity in the static Constants.mainActivity, where other classes can
        // reach it.
        assertEquals(activity, Constants.mainActivity);
        // Each call takes the next started service in start order, so MainService must start
        // before DiscoveryMessageService.
        Intent first = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        Intent second = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(MainService.class.getName(), first.getComponent().getClassName());
        assertEquals(DiscoveryMessageService.class.getName(), second.getComponent().getClassName());
    }

    @Test
    public void loggedInStartShowsDashboardAndNavigationOpensEachScreen() {
        // commit writes synchronously, so the flag is stored before start reads it.
        RuntimeEnvironment.getApplication().getSharedPreferences(Constants.SP_APPLICATION, Context.MODE_PRIVATE)
                .edit().putString("login_status", "true").commit();
        start();
        assertTrue(shown() instanceof UserDashboardFragment);
        assertEquals("Dashboard", title());
        assertEquals(View.VISIBLE, MainActivity.IV_logout.getVisibility());

        // The dashboard item opens TabFragment, while start and the home item open
        // UserDashboardFragment.
        click(R.id.nav_dashboard);
        assertTrue(shown() instanceof TabFragment);
        click(R.id.nav_inverters);
        assertTrue(shown() instanceof InvertersFragment);
        assertEquals("Inverters", title());
        // The add icon shows only on the inverters screen and hides again on settings.
        assertEquals(View.VISIBLE, MainActivity.IV_add.getVisibility());
        click(R.id.nav_settings);
        assertTrue(shown() instanceof SettingsFragment);
        assertEquals(View.GONE, MainActivity.IV_add.getVisibility());
        click(R.id.nav_about);
        assertTrue(shown() instanceof ContactFragment);
        assertEquals("About", title());
        // The second child of the About layout holds the app name.
        assertEquals("Inverter RMS", ((TextView) ((ViewGroup) shown().getView()).getChildAt(1)).getText().toString());
        click(R.id.nav_home);
        assertTrue(shown() instanceof UserDashboardFragment);

        // Logout returns to the login screen and hides its own icon.
        click(MainActivity.IV_logout);
        assertTrue(shown() instanceof LoginFragment);
        assertEquals("Login", title());
        assertEquals(View.GONE, MainActivity.IV_logout.getVisibility());
    }
}
