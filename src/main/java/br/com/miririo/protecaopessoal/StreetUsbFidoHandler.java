/*
 * Replaces the library's FIDO USB interface selection by registering a handler for
 * UsbFidoConnection. When a connection opens, getClaimedInterface scans the device's interfaces,
 * takes the first one StreetUsbFidoInterface accepts and claims it, failing with a user-facing
 * message when it is busy or absent.
 */
package br.com.miririo.protecaopessoal;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbInterface;

import com.yubico.yubikit.android.transport.usb.connection.ConnectionManager;
import com.yubico.yubikit.android.transport.usb.connection.FidoConnectionHandler;
import com.yubico.yubikit.android.transport.usb.connection.UsbFidoConnection;

import java.io.IOException;

final class StreetUsbFidoHandler extends FidoConnectionHandler {
    static void register() {
        ConnectionManager.registerConnectionHandler(
                UsbFidoConnection.class,
                new StreetUsbFidoHandler());
    }

    @Override
    protected UsbInterface getClaimedInterface(
            UsbDevice device,
            UsbDeviceConnection connection) throws IOException {
        for (int index = 0; index < device.getInterfaceCount(); index++) {
            UsbInterface usbInterface = device.getInterface(index);
            if (StreetUsbFidoInterface.matches(device.getVendorId(),
                    usbInterface.getInterfaceClass(),
                    usbInterface.getInterfaceSubclass(),
                    usbInterface.getInterfaceProtocol())) {
                // The true argument forces the claim, detaching a kernel driver if one is bound;
                // false means another client holds the interface.
                if (!connection.claimInterface(usbInterface, true)) {
                    throw new IOException("A interface FIDO2 está ocupada. Feche outro app que usa a chave e reconecte.");
                }
                return usbInterface;
            }
        }
        throw new IOException("Interface USB FIDO2 não encontrada nesta YubiKey.");
    }
}
