/*
 * Answers the setup wizard's provisioning-mode request. It reads the list of modes the system
 * allows; if fully managed is permitted it returns RESULT_OK carrying that mode, otherwise
 * RESULT_CANCELED. Both paths finish at once without showing any UI.
 */
package br.com.miririo.protecaopessoal;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;

public final class ProvisioningModeActivity extends Activity {
  @Override public void onCreate(Bundle state) {
    super.onCreate(state);
    ArrayList<Integer> allowed = getIntent()
      .getIntegerArrayListExtra(DevicePolicyManager.EXTRA_PROVISIONING_ALLOWED_PROVISIONING_MODES);
    if (!ProvisioningModes.permitsFullyManaged(allowed, DevicePolicyManager.PROVISIONING_MODE_FULLY_MANAGED_DEVICE)) {
      Log.w("OwnerProvisioning", "Setup does not allow fully managed mode");
      setResult(RESULT_CANCELED);
      finish();
      return;
    }
    // Only whether a list was supplied is logged, not its contents.
    Log.i("OwnerProvisioning", "Returning fully managed mode; mode list supplied=" + (allowed != null && !allowed.isEmpty()));
    setResult(RESULT_OK, new Intent()
      .putExtra(DevicePolicyManager.EXTRA_PROVISIONING_MODE, DevicePolicyManager.PROVISIONING_MODE_FULLY_MANAGED_DEVICE));
    finish();
  }
}
