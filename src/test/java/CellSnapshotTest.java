/*
 * Pins CellSnapshot.usable: the first two arguments must be equal and non-null, and the fourth may
 * exceed the non-negative third by 0 to 59999 but not 60000.
 */
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CellSnapshotTest {
    @Test
    public void usableOnlyInTheSameBootForSixtySeconds() {
        assertTrue(CellSnapshot.usable("b", "b", 1000, 1000));
        assertTrue(CellSnapshot.usable("b", "b", 1000, 60999));
        assertFalse(CellSnapshot.usable("b", "b", 1000, 61000));
        assertFalse(CellSnapshot.usable("b", "b", 1000, 999));
        // A negative third argument is refused even though the gap is only 1.
        assertFalse(CellSnapshot.usable("b", "b", -1, 0));
        assertFalse(CellSnapshot.usable("a", "b", 1000, 1000));
        assertFalse(CellSnapshot.usable(null, null, 1000, 1000));
    }
}
