package com.example.myapplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void launchShowsTheViewAndButtonsUnderAnActionBar() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().visible().get();

        assertNotNull(activity.getSupportActionBar());
        assertTrue(activity.getSupportActionBar().isShowing());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.thermalView).getVisibility());
        assertEquals("Start", ((Button) activity.findViewById(R.id.startButton)).getText().toString());
        assertEquals("Stop", ((Button) activity.findViewById(R.id.stopButton)).getText().toString());
        assertEquals("Capture", ((Button) activity.findViewById(R.id.captureButton)).getText().toString());
    }
}
