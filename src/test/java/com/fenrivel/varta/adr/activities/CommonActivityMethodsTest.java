/*
 * Checks the static number, input and name helpers of CommonActivityMethods, and which menu
 * features a granted licence unlocks. The first two tests run on a plain Application. The licence
 * test switches to ApplicationController and asks its shared instance before and after one licence
 * is granted.
 */
package com.fenrivel.varta.adr.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.fenrivel.varta.adr.Licensed;
import com.fenrivel.varta.adr.controller.AppConstants;
import com.fenrivel.varta.adr.controller.ApplicationController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CommonActivityMethodsTest {

    @Test
    public void truncatedNumbersMatchNationalAndInternationalForms() {
        // A number with country code, spaces and a dash must truncate to the same value as the
        // national form with a leading zero. The test fixes only that the two match, not the value
        // itself.
        assertEquals(CommonActivityMethods.getTruncatedNumber("+91 98765-43210"),
                CommonActivityMethods.getTruncatedNumber("09876543210"));
        // A short extension comes back unchanged.
        assertEquals("201", CommonActivityMethods.getTruncatedNumber("201"));
        // Null gives an empty string rather than an exception.
        assertEquals("", CommonActivityMethods.getTruncatedNumber(null));
    }

    @Test
    public void inputRules() {
        assertTrue(CommonActivityMethods.validateInput("12*#"));
        assertFalse(CommonActivityMethods.validateInput("12a"));
        // Empty input is rejected even though it holds no forbidden character.
        assertFalse(CommonActivityMethods.validateInput(""));

        assertTrue(CommonActivityMethods.validateOnlyNumbers("0912"));
        assertFalse(CommonActivityMethods.validateOnlyNumbers("12*"));

        assertTrue(CommonActivityMethods.validateName("Jos\u00e9 O'Neil-2"));
        assertFalse(CommonActivityMethods.validateName("A <b>"));
        assertFalse(CommonActivityMethods.validateName("Tom & Jerry"));
        // The first word uses an accented letter like the accepted name above, so this rejection
        // comes from the character in the second word.
        assertFalse(CommonActivityMethods.validateName("Zo\u00eb \u4e2d"));
    }

    @Test
    @Config(application = ApplicationController.class)
    public void menuFeatureLicenceIdsStayBehindTheLicence() {
        ApplicationController app = (ApplicationController) RuntimeEnvironment.getApplication();
        CommonActivityMethods methods = CommonActivityMethods.getSharedInstance(app);
        assertFalse(methods.isLicenseIdAssignedForFeature(AppConstants.FEATURE_BLF_KEYS));

        Licensed.grant(app, AppConstants.FEATURE_SOFT_KEYS);
        // Granting the soft-keys feature unlocks the BLF keys id, while dial-in conference and
        // do-not-disturb stay locked, so the grant does not spread to those features.
        assertTrue(methods.isLicenseIdAssignedForFeature(AppConstants.FEATURE_BLF_KEYS));
        assertFalse(methods.isLicenseIdAssignedForFeature(AppConstants.FEATURE_DIAL_IN_CONFERENCE));
        assertFalse(methods.isLicenseIdAssignedForFeature(AppConstants.FEATURE_DO_NOT_DISTURB));
    }
}
