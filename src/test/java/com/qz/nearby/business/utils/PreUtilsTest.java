package com.qz.nearby.business.utils;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PreUtilsTest {

    @Test
    public void doNotDisturbHoldsOnlyWhileSwitchedOnAndInsideTheHours() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        // Both bounds are exclusive, so 0:00 and 23:59 themselves fall outside the whole-day window,
        // and 23:58 and 23:59 outside the window from 23:59 to 23:58.
        Calendar now = Calendar.getInstance();
        while ((now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE)) % 1439 == 0
                || now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE) == 1438) {
            Thread.sleep(1000);
            now = Calendar.getInstance();
        }
        PreUtils.setDonotDisturbStartHour(ctx, 0);
        PreUtils.setDonotDisturbStartMinute(ctx, 0);
        PreUtils.setDonotDisturbEndHour(ctx, 23);
        PreUtils.setDonotDisturbEndMinute(ctx, 59);

        PreUtils.setDonotDisturb(ctx, false);
        assertFalse(PreUtils.isDisturb(ctx));
        PreUtils.setDonotDisturb(ctx, true);
        assertTrue(PreUtils.isDisturb(ctx));

        // A window that wraps midnight holds after its start and before its end.
        PreUtils.setDonotDisturbStartHour(ctx, 23);
        PreUtils.setDonotDisturbStartMinute(ctx, 59);
        PreUtils.setDonotDisturbEndMinute(ctx, 58);
        assertTrue(PreUtils.isDisturb(ctx));
    }
}
