/*
 * Checks Utils' static validators, its presence-icon mapping and BiMap, run under a plain
 * Application, so the app's own application class never starts.
 */
package com.fenrivel.varta.adr.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.fenrivel.varta.adr.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class UtilsTest {

    @Test
    public void serverPortMustBeTheSchemesStandardPortOrInTheSchemesRange() {
        // Without HTTPS, 80 and 1024 through 65535 pass while 443 and 1023 fail. With HTTPS, 443
        // and 1025 pass while 1024 and 80 fail. Each scheme therefore accepts only its own
        // standard port and its own range, and the HTTPS range starts one higher.
        assertTrue(Utils.isValidPort("80", false));
        assertTrue(Utils.isValidPort("1024", false));
        assertTrue(Utils.isValidPort("65535", false));
        assertFalse(Utils.isValidPort("443", false));
        assertFalse(Utils.isValidPort("1023", false));

        assertTrue(Utils.isValidPort("443", true));
        assertTrue(Utils.isValidPort("1025", true));
        assertFalse(Utils.isValidPort("1024", true));
        assertFalse(Utils.isValidPort("80", true));

        // Out-of-range, empty, signed and non-digit strings are all refused, so "+8080" fails even
        // though the number would be valid.
        assertFalse(Utils.isValidPort("65536", false));
        assertFalse(Utils.isValidPort("", false));
        assertFalse(Utils.isValidPort("+8080", false));
        assertFalse(Utils.isValidPort("80a", false));
    }

    @Test
    public void contactNumberTakesDialCharactersAndOneLeadingPlus() {
        // Digits, * and # are accepted, and a plus only in first place; an inner plus, a space or
        // an empty string fails.
        assertTrue(Utils.validateInputContactNumber("+919876543210"));
        assertTrue(Utils.validateInputContactNumber("*77#"));
        assertFalse(Utils.validateInputContactNumber("98+76"));
        assertFalse(Utils.validateInputContactNumber("98 76"));
        assertFalse(Utils.validateInputContactNumber(""));
    }

    @Test
    public void presenceIconFollowsTheMessageWhateverItsCase() {
        // Matching ignores case, so "OUT OF OFFICE" and "dnd" both map. A null message gives the
        // absent icon, and any unmatched text gives the unknown icon.
        assertEquals(R.drawable.presence_present, Utils.getPresenceIconFromPresenceMessage("Present"));
        assertEquals(R.drawable.presence_away, Utils.getPresenceIconFromPresenceMessage("OUT OF OFFICE"));
        assertEquals(R.drawable.presence_dnd, Utils.getPresenceIconFromPresenceMessage("dnd"));
        assertEquals(R.drawable.presence_busy, Utils.getPresenceIconFromPresenceMessage("In a Meeting"));
        assertEquals(R.drawable.presence_absent, Utils.getPresenceIconFromPresenceMessage(null));
        assertEquals(R.drawable.presence_unknown, Utils.getPresenceIconFromPresenceMessage("At the gym"));
    }

    @Test
    public void biMapAnswersBothWays() {
        // Keys 0, 1 and 2 map to 3, 1 and 7. getKey looks up in reverse, so value 1 gives back key
        // 1, and containsValue sees only 3, 1 and 7.
        BiMap<Integer, Integer> indexToRoute = new BiMap<>();
        indexToRoute.put(0, 3);
        indexToRoute.put(1, 1);
        indexToRoute.put(2, 7);
        assertEquals(Integer.valueOf(7), indexToRoute.get(2));
        assertTrue(indexToRoute.containsValue(1));
        assertEquals(Integer.valueOf(1), indexToRoute.getKey(1));
        assertFalse(indexToRoute.containsValue(5));
    }
}
