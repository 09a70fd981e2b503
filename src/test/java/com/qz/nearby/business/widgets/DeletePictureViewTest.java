/*
 * Builds a DeletePictureView for a single 900 by 1000 picture and checks that the view keeps
 * WRAP_CONTENT for both width and height.
 */
package com.qz.nearby.business.widgets;

import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;

/** The single picture of a post is laid out by its own width and height. */
@RunWith(RobolectricTestRunner.class)
public class DeletePictureViewTest {

    @Test
    public void aNearlySquarePictureIsNotStretchedToTwoThirds() {
        // 900 by 1000 gives a width-to-height ratio of 0.9, which is close to square.
        DeletePictureView view = DeletePictureView.create(RuntimeEnvironment.getApplication(),
                "photo", 900, 1000, 0, false, null);
        ViewGroup.LayoutParams params = view.getLayoutParams();
        assertEquals(ViewGroup.LayoutParams.WRAP_CONTENT, params.width);
        assertEquals(ViewGroup.LayoutParams.WRAP_CONTENT, params.height);
    }
}
