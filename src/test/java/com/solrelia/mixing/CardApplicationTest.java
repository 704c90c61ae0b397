package com.solrelia.mixing;

import static org.junit.Assert.assertFalse;

import com.solrelia.common.DebugKt;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The SDK's own Application, as a host creates it: started, debug log off. */
@RunWith(RobolectricTestRunner.class)
@Config(application = CardApplication.class)
public class CardApplicationTest {
    @Test
    public void startTurnsDebugLogOff() {
        assertFalse(DebugKt.getLOG_DEBUG());
    }
}
