/*
 * When the app is enabled as a device admin, onEnabled applies
 * PolicyController.enforceBaseProtection.
 */
package br.com.miririo.protecaopessoal;

import android.app.admin.DeviceAdminReceiver;
import android.content.Context;
import android.content.Intent;

public final class OwnerReceiver extends DeviceAdminReceiver {
    @Override
    public void onEnabled(Context context, Intent intent) {
        PolicyController.enforceBaseProtection(context);
    }
}
