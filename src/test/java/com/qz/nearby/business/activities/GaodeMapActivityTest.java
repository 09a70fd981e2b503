/*
 * Opens the map screen with the view-position action and a bundle of latitude, longitude and
 * address under the long-lat extra. The test then checks that the map camera ends up on those
 * coordinates.
 */
package com.qz.nearby.business.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.amap.api.maps.AMap;
import com.amap.api.maps.MapView;
import com.qz.nearby.business.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static com.qz.nearby.business.activities.LoginActivityTest.start;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GaodeMapActivityTest {

    @After
    public void tearDown() {
        LoginActivityTest.closeAll();
    }

    @Test
    public void mapCentresOnThePostsPlace() {
        // what a post's location row sends (LocationWidget)
        Bundle b = new Bundle();
        b.putDouble("latitude", 22.53);
        b.putDouble("longitude", 113.93);
        b.putString("address", "Nanshan, Shenzhen");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GaodeMapActivity.class);
        intent.setAction("action_view_position");
        intent.putExtra("com.company.project.map.EXTRA_LONGLAT", b);

        GaodeMapActivity map = start(GaodeMapActivity.class, intent);
        // The camera move is only applied once the main looper runs its queued work.
        shadowOf(Looper.getMainLooper()).idle();

        AMap amap = ((MapView) map.findViewById(R.id.map)).getMap();
        // A tolerance of 1e-6 degrees allows for floating-point rounding in the camera position.
        assertEquals(22.53, amap.getCameraPosition().target.latitude, 1e-6);
        assertEquals(113.93, amap.getCameraPosition().target.longitude, 1e-6);
    }
}
