/*
 * Calls CellProtocol.call against the PhoneService shadow, which answers the phone service's
 * control transaction and reports its build from the phone.build property. The call is accepted
 * only when that build matches CellBuild.ID.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PhoneService.class)
public class CellProtocolTest {
    @After
    public void clearBuild() {
        // The property is global to the JVM, so it is cleared to keep another build's value from
        // reaching later tests.
        System.clearProperty("phone.build");
    }

    @Test
    public void replyOfThisBuildIsAccepted() throws Exception {
        JSONObject reply = CellProtocol.call(0, "", "", 0);
        assertEquals(CellBuild.ID, reply.getString("build"));
        assertEquals(2, reply.getInt("protocol"));
    }

    @Test
    public void phoneSideOfAnotherBuildIsNotReady() {
        System.setProperty("phone.build", "0123");
        // A reply naming another build is turned into IllegalStateException "phone-not-ready".
        assertEquals("phone-not-ready", assertThrows(IllegalStateException.class,
                () -> CellProtocol.call(0, "", "", 0)).getMessage());
    }
}
