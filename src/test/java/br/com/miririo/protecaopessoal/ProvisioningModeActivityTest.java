/*
 * Checks how ProvisioningModeActivity answers an ACTION_GET_PROVISIONING_MODE request for
 * different lists of allowed provisioning modes, reading back the result code and intent it sets.
 */
package br.com.miririo.protecaopessoal;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.Intent;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class ProvisioningModeActivityTest {
    /**
     * Launches the activity with the given allowed modes and returns its shadow, so the result
     * code and intent it set can be read.
     */
    private static ShadowActivity answer(Integer... allowed) {
        Intent intent = new Intent(DevicePolicyManager.ACTION_GET_PROVISIONING_MODE).putIntegerArrayListExtra(
                DevicePolicyManager.EXTRA_PROVISIONING_ALLOWED_PROVISIONING_MODES, new ArrayList<>(Arrays.asList(allowed)));
        return shadowOf(Robolectric.buildActivity(ProvisioningModeActivity.class, intent).setup().get());
    }

    @Test
    public void setupGetsFullyManagedModeOrACancel() {
        // When a managed profile and a fully managed device are both offered, fully managed is
        // chosen.
        ShadowActivity granted = answer(DevicePolicyManager.PROVISIONING_MODE_MANAGED_PROFILE,
                DevicePolicyManager.PROVISIONING_MODE_FULLY_MANAGED_DEVICE);
        assertEquals(Activity.RESULT_OK, granted.getResultCode());
        assertEquals(DevicePolicyManager.PROVISIONING_MODE_FULLY_MANAGED_DEVICE,
                granted.getResultIntent().getIntExtra(DevicePolicyManager.EXTRA_PROVISIONING_MODE, -1));
        // An empty allowed list is still answered with RESULT_OK, while a list offering only a
        // managed profile is cancelled.
        assertEquals(Activity.RESULT_OK, answer().getResultCode());
        assertEquals(Activity.RESULT_CANCELED, answer(DevicePolicyManager.PROVISIONING_MODE_MANAGED_PROFILE).getResultCode());
    }
}
