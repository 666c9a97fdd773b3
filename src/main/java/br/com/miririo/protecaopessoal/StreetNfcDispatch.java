package br.com.miririo.protecaopessoal;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Enables or disables the manifest aliases that receive USB and NFC key events.
 */
final class StreetNfcDispatch {
    static void sync(Context context) {
        PackageManager pm = context.getPackageManager();
        // The NFC alias state follows StreetKeyPriorityService.blocked().
        int state = StreetKeyPriorityService.blocked()
                ? PackageManager.COMPONENT_ENABLED_STATE_DISABLED
                : PackageManager.COMPONENT_ENABLED_STATE_ENABLED;
        // O alias USB fica sempre ativo; o alias NFC é desativado enquanto a chave está bloqueada.
        for (String alias : new String[]{".StreetUsbAlias", ".StreetNfcAlias"}) {
            ComponentName component = new ComponentName(context, context.getPackageName() + alias);
            int desired = ".StreetUsbAlias".equals(alias)
                    ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                    : state;
            // Só grava quando o estado muda.
            if (pm.getComponentEnabledSetting(component) != desired) {
                // DONT_KILL_APP keeps the process running when a component state changes.
                pm.setComponentEnabledSetting(component, desired,
                        PackageManager.DONT_KILL_APP);
            }
        }
    }
}
