/*
 * Hosts one fragment container under a shared header bar and a bottom navigation. onCreate
 * publishes the header views, the preferences and the fragment manager in static fields, starts
 * MainService and DiscoveryMessageService, wires the logout icon and the navigation, then shows
 * the home screen. Every screen change goes through show(), which hides the optional header icons
 * before it replaces the fragment. A caller that wants an icon, such as IV_add or the logout and
 * refresh icons, must therefore make it visible after calling show().
 */
package com.brivivia.inverter;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.brivivia.fragments.ContactFragment;
import com.brivivia.fragments.InvertersFragment;
import com.brivivia.fragments.LoginFragment;
import com.brivivia.fragments.SettingsFragment;
import com.brivivia.fragments.TabFragment;
import com.brivivia.fragments.UserDashboardFragment;
import com.brivivia.services.DiscoveryMessageService;
import com.brivivia.services.MainService;
import com.brivivia.util.Constants;
import com.google.android.material.bottomnavigation.BottomNavigationView;

/**
 * The start: the shared header, the fragment container and the bottom navigation. The header views
 * are static because the fragments reach them directly.
 */
public class MainActivity extends AppCompatActivity {
    /**
     * Static so that fragments and tests reach the header without a reference to the activity;
     * each onCreate rebinds them, so after a recreate they point at the new activity's views.
     */
    public static TextView TV_title;
    public static ImageView IV_logout, IV_refresh, iv_back, IV_add, IV_online, iv_cross, iv_view, iv_delete, iv_edit;
    public static RelativeLayout RL_menu, RL_title;
    public static BottomNavigationView bottomNavigation;
    public static FragmentManager mFragmentManager;
    public static SharedPreferences sharedPreferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Replaced on every onCreate, so Constants always holds the latest instance.
        Constants.mainActivity = this;
        sharedPreferences = getSharedPreferences(Constants.SP_APPLICATION, Context.MODE_PRIVATE);
        mFragmentManager = getSupportFragmentManager();

        TV_title = findViewById(R.id.TV_title);
        IV_logout = findViewById(R.id.IV_logout);
        IV_refresh = findViewById(R.id.IV_refresh);
        iv_back = findViewById(R.id.iv_back);
        IV_add = findViewById(R.id.IV_add);
        IV_online = findViewById(R.id.IV_online);
        iv_cross = findViewById(R.id.iv_cross);
        iv_view = findViewById(R.id.iv_view);
        iv_delete = findViewById(R.id.iv_delete);
        iv_edit = findViewById(R.id.iv_edit);
        RL_menu = findViewById(R.id.RL_menu);
        RL_title = findViewById(R.id.RL_title);
        bottomNavigation = findViewById(R.id.bottomNavigation);

        // Runs on every onCreate, including after a recreate; for a service already running,
        // Android delivers another onStartCommand rather than creating a second instance.
        startService(new Intent(this, MainService.class));
        startService(new Intent(this, DiscoveryMessageService.class));

        IV_logout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // commit() writes the removal before it returns; showHome then finds no
                // login_status and shows the login screen.
                sharedPreferences.edit().remove("login_status").remove("token").commit();
                showHome();
            }
        });

        bottomNavigation.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                int id = item.getItemId();
                if (id == R.id.nav_home) {
                    showHome();
                } else if (id == R.id.nav_dashboard) {
                    show(new TabFragment(), "Dashboard");
                } else if (id == R.id.nav_inverters) {
                    show(new InvertersFragment(), "Inverters");
                    // Set after show(), which hides IV_add on every other screen.
                    IV_add.setVisibility(View.VISIBLE);
                } else if (id == R.id.nav_settings) {
                    show(new SettingsFragment(), "Settings");
                } else if (id == R.id.nav_about) {
                    show(new ContactFragment(), "About");
                }
                // Returning true lets the bar mark the tapped item as selected, even an item that
                // matches no branch.
                return true;
            }
        });

        showHome();
    }

    // the dashboard when logged in, else the login screen
    private void showHome() {
        // Only the exact string "true" counts as logged in; a missing key yields null, which
        // equals() handles.
        if ("true".equals(sharedPreferences.getString("login_status", null))) {
            show(new UserDashboardFragment(), "Dashboard");
            IV_logout.setVisibility(View.VISIBLE);
            IV_refresh.setVisibility(View.VISIBLE);
        } else {
            show(new LoginFragment(), "Login");
            // IV_refresh needs no reset here because show() has already hidden it.
            IV_logout.setVisibility(View.GONE);
        }
    }

    private void show(Fragment fragment, String title) {
        IV_add.setVisibility(View.GONE);
        IV_refresh.setVisibility(View.GONE);
        iv_back.setVisibility(View.GONE);
        RL_menu.setVisibility(View.GONE);
        RL_title.setVisibility(View.VISIBLE);
        // replace() drops whatever fragment the container held; commit() is asynchronous, so the
        // new fragment appears only when the main looper runs the transaction, while the title
        // below changes at once.
        mFragmentManager.beginTransaction().replace(R.id.containerView, fragment).commit();
        TV_title.setText(title);
    }
}
