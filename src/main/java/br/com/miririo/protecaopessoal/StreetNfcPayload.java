package br.com.miririo.protecaopessoal;

import java.nio.charset.StandardCharsets;

final class StreetNfcPayload {
    static final String URI = "miririo://street-key/";
    static final byte COMMAND = 0x08;

    /**
     * For the 25-byte URI here, payload[0] = 26, bytes 3–27 hold the URI and bytes 28–61 stay
     * zero. The check allows at most 53 URI bytes after the 3-byte header.
     */
    static byte[] encode() {
        byte[] uri = URI.getBytes(StandardCharsets.UTF_8);
        // Registro NDEF: tamanho, tipo URI (0x55) e prefixo vazio (0x00), seguidos do endereço.
        if (uri.length + 1 > 54) throw new IllegalArgumentException("Endereço NFC longo demais");
        byte[] payload = new byte[62];
        payload[0] = (byte) (uri.length + 1);
        payload[1] = 0x55;
        payload[2] = 0x00;
        System.arraycopy(uri, 0, payload, 3, uri.length);
        return payload;
    }
}
