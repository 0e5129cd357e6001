package com.velnenor.centralappsbrasil.view;

import static org.junit.Assert.*;

import android.widget.GridView;

import com.velnenor.centralappsbrasil.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void smoke() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        GridView g = a.findViewById(R.id.content_list_view);
        assertEquals(6, g.getAdapter().getCount());
    }
}
