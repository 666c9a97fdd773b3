package br.com.miririo.protecaopessoal;

final class StreetUsbFidoInterface {
    // Fabricante 0x1050 (Yubico), classe HID (3), sem subclasse nem protocolo.
    static boolean matches(int vendorId, int interfaceClass,
            int interfaceSubclass, int interfaceProtocol) {
        // 4176 is the decimal form of 0x1050. Class 3 is HID.
        return vendorId == 4176
                && interfaceClass == 3
                && interfaceSubclass == 0
                && interfaceProtocol == 0;
    }
}
