/*
 * AppConfig.init must set the gateway's edition values. forwardEtsMail is cleared first so the
 * assertion shows that init set it true, and the package name must be the gateway's.
 */
package app.alerts.transfer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The library code runs in the gateway with the gateway's edition values. */
@RunWith(RobolectricTestRunner.class)
public class GatewayEditionTest {

    @Test
    public void theGatewayForwardsEtsMailBySms() {
        AppConfig.forwardEtsMail = false;
        AppConfig.init(RuntimeEnvironment.getApplication());
        assertTrue(AppConfig.forwardEtsMail);
        assertEquals("com.pelnozo.emailtosmsgateway", AppConfig.packageName);
    }
}
