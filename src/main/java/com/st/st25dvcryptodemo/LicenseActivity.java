/*
 * Shows the app version and the software license text inside the shared toolbar and drawer layout.
 * onCreate inflates the license content into frame_content and wires the toolbar and drawer. It
 * then reads the license file from assets through Util and puts the text into a TextView that
 * scrolls on its own.
 */
package com.st.st25dvcryptodemo;

import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;
import com.st.st25dvcryptodemo.util.Util;

import java.io.IOException;
import java.io.InputStream;

/**
 * LicenseActivity displays the text of the Software License Agreement
 */
public class LicenseActivity extends NfcActivity {



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.common_layout);
        FrameLayout frameLayout = this.findViewById(R.id.frame_content);
        // A null parent means the root layout params in the XML are ignored, and the FrameLayout's
        // defaults apply.
        frameLayout.addView(getLayoutInflater().inflate(R.layout.activity_license, null));


        // Setup the left navigation drawer and the toolbar
        final Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.setDrawerListener(toggle);
        toggle.syncState();

        NavigationView navigationView = findViewById(R.id.navigation_view);
        // Drawer selections go to the listener this activity inherits.
        navigationView.setNavigationItemSelectedListener(this);


        ///////////////////////////////////////////////////////////////
        ///  CUSTOM CONTENT
        ///////////////////////////////////////////////////////////////

        TextView versionTextView = findViewById(R.id.versionTextView);
        // The version comes from the string resource R.string.version, with "version " in front.
        versionTextView.setText("version " + getResources().getString(R.string.version));

        // The main screen's license approval dialog reads the same asset file.
        String fileName = "SLA0052_Software_License_Agreement.txt";

        //load content from text file
        InputStream inputStream = Util.readFileFromAssets(fileName);

        // Starting from an empty string means that if reading fails, the stack trace is printed,
        // the screen still opens, and the license view shows nothing.
        String strContent = "";
        try {
            strContent = Util.convertInputStreamToString(inputStream);
        } catch (IOException e) {
            e.printStackTrace();
        }
        TextView licenseTextView = findViewById(R.id.licenseTextView);
        // The scrolling movement method set next lets long text scroll inside the TextView instead
        // of being cut off at its height.
        licenseTextView.setText(strContent);

        // Make textview scrollable
        licenseTextView.setMovementMethod(new ScrollingMovementMethod());
    }






}
