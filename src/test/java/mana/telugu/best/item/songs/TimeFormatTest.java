/*
 * Checks that TimeFormat.format shows m:ss below one hour and h:mm:ss from one hour: 3599999 ms
 * gives 59:59, 3605000 ms gives 1:00:05.
 */
package mana.telugu.best.item.songs;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TimeFormatTest {

    @Test
    public void hoursShownFromOneHour() {
        assertEquals("59:59", TimeFormat.format(3599999));
        assertEquals("1:00:05", TimeFormat.format(3605000));
    }
}
