/*
 * Writes the street-key NFC payload from StreetNfcPayload to a connected key, using the same
 * command byte on every transport. Over USB it goes through the OTP protocol; on any other
 * transport the OTP applet is selected over a smartcard connection and the payload is sent in one
 * APDU. Each connection is closed by try-with-resources, and any failure propagates to the caller.
 */
package br.com.miririo.protecaopessoal;

import com.yubico.yubikit.core.Transport;
import com.yubico.yubikit.core.YubiKeyDevice;
import com.yubico.yubikit.core.otp.OtpConnection;
import com.yubico.yubikit.core.otp.OtpProtocol;
import com.yubico.yubikit.core.smartcard.Apdu;
import com.yubico.yubikit.core.smartcard.AppId;
import com.yubico.yubikit.core.smartcard.SmartCardConnection;
import com.yubico.yubikit.core.smartcard.SmartCardProtocol;

final class StreetNfcRoute {
    static void configure(YubiKeyDevice device) throws Exception {
        if (device.getTransport() == Transport.USB) {
            // No USB o payload é gravado pelo protocolo OTP.
            try (OtpConnection connection = device.openConnection(OtpConnection.class)) {
                new OtpProtocol(connection).sendAndReceive(StreetNfcPayload.COMMAND,
                        StreetNfcPayload.encode(), null);
            }
            return;
        }
        // Nos demais transportes o applet OTP é selecionado por smartcard.
        try (SmartCardConnection connection = device.openConnection(SmartCardConnection.class)) {
            SmartCardProtocol protocol = new SmartCardProtocol(connection);
            protocol.select(AppId.OTP);
            // The APDU carries class 0, instruction 1, the command byte as P1 and 0 as P2.
            protocol.sendAndReceive(new Apdu(0, 1, StreetNfcPayload.COMMAND, 0,
                    StreetNfcPayload.encode()));
        }
    }
}
