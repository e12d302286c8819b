package com.st.st25dvcryptodemo;

import android.os.Bundle;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.navigation.NavigationView;

/**
 * An activity only dedicated to set the user preferences.
 *
 * This activity uses no content from the NFC tag.
 */
public class SettingsActivity extends NfcActivity {
    /**
     * Initial actions when starting the activity.
     * Called by Android.
     *
     * @param savedInstanceState The Instance State.
     */

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // common_layout must supply toolbar, drawer_layout, navigation_view and frame_content,
        // which are used here and in onNavigationItemSelected.
        setContentView(R.layout.common_layout);

        // Drawer Layout
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.setDrawerListener(toggle);
        toggle.syncState();

        NavigationView navigationView = findViewById(R.id.navigation_view);
        // Menu clicks go to NfcActivity.onNavigationItemSelected.
        navigationView.setNavigationItemSelectedListener(this);

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.frame_content, new SettingsFragment());
        fragmentTransaction.commit();
    }
}
