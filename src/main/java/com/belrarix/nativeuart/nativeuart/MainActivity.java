/*
 * Android entry activity that only inflates activity_main; serial and Wi-Fi work is driven through
 * Nativeuart's static calls instead.
 */
package com.belrarix.nativeuart.nativeuart;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

    }
}
