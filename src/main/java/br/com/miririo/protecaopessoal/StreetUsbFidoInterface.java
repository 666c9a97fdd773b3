/*
 * Predicate used by StreetUsbFidoHandler: all four values must match, so a HID interface with a
 * nonzero subclass or protocol is rejected.
 */
package br.com.miririo.protecaopessoal;

import android.hardware.usb.UsbConstants;

import com.yubico.yubikit.core.YubiKeyDevice;

final class StreetUsbFidoInterface {
    // Fabricante 0x1050 (Yubico), classe HID (3), sem subclasse nem protocolo.
    static boolean matches(int vendorId, int interfaceClass,
            int interfaceSubclass, int interfaceProtocol) {
        return vendorId == YubiKeyDevice.YUBICO_VENDOR_ID
                && interfaceClass == UsbConstants.USB_CLASS_HID
                && interfaceSubclass == 0
                && interfaceProtocol == 0;
    }
}
