/*
 * Opens the film screen: sets its layout, takes the title from the VOD_TITLE extra and hands the
 * VOD_URL extra to the layout's VODFragment to play.
 */
package com.example.pixel2;

import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

public class VODActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vod);
        setTitle(getIntent().getStringExtra("VOD_TITLE"));

        VODFragment vodFragment = (VODFragment) getSupportFragmentManager().findFragmentById(R.id.vod_fragment);
        vodFragment.playFromURL(getIntent().getStringExtra("VOD_URL"));
    }
}
