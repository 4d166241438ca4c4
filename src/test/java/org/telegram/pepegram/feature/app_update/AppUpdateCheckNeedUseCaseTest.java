/*
 * Checks AppUpdateCheckNeedUseCase by how long ago SharedConfig.lastUpdateCheckTime lies. With
 * true, a check 2 hours ago gives true and one 3 days ago gives false. With false, 3 days gives
 * true and 8 days gives false.
 */
package org.telegram.pepegram.feature.app_update;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.telegram.messenger.SharedConfig;
import org.telegram.pepegram.TestState;

@RunWith(RobolectricTestRunner.class)
public class AppUpdateCheckNeedUseCaseTest {

    /**
     * The last factor is long, so HOUR and every product with it, such as 8 * 24 * HOUR, is
     * computed as a long.
     */
    private static final long HOUR = 60 * 60 * 1000L;

    @Before
    public void setUp() throws Exception {
        TestState.reset();
    }

    @Test
    public void standaloneChecksWithinADayStoreWithinAWeek() {
        // Each case sets the time relative to now, so only the age of the last check matters.
        SharedConfig.lastUpdateCheckTime = System.currentTimeMillis() - 2 * HOUR;
        assertTrue(AppUpdateCheckNeedUseCase.INSTANCE.execute(true));
        assertTrue(AppUpdateCheckNeedUseCase.INSTANCE.execute(false));

        SharedConfig.lastUpdateCheckTime = System.currentTimeMillis() - 3 * 24 * HOUR;
        assertFalse(AppUpdateCheckNeedUseCase.INSTANCE.execute(true));
        assertTrue(AppUpdateCheckNeedUseCase.INSTANCE.execute(false));
    }

    @Test
    public void checkFarInThePastIsNotWithinEither() {
        SharedConfig.lastUpdateCheckTime = System.currentTimeMillis() - 8 * 24 * HOUR;
        assertFalse(AppUpdateCheckNeedUseCase.INSTANCE.execute(true));
        assertFalse(AppUpdateCheckNeedUseCase.INSTANCE.execute(false));
    }
}
