/*
 * Stand-in for the phone's NFC link to a held key: a Robolectric shadow of android.nfc.tech.IsoDep
 * whose transceive carries the APDU to the stand-in YubiKey behind the Tag (see YubiKey). Set by
 * @Config(shadows = KeyIsoDep.class) in the start and the tests; connect, close and the timeout
 * stay with Robolectric's ShadowIsoDep. nfcOn gives the phone its NFC reader, switched on. hold
 * holds a key to the phone and Android hands its Tag on: to the reader mode of the app on screen,
 * or else, when the key carries an NDEF URI, in an NDEF_DISCOVERED intent to the app that takes it.
 */
package host.key;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.TagLostException;
import android.nfc.tech.IsoDep;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowIsoDep;
import org.robolectric.shadows.ShadowNfcAdapter;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import static org.robolectric.Shadows.shadowOf;

@Implements(IsoDep.class)
public class KeyIsoDep extends ShadowIsoDep {
    private static final Map<String, YubiKey> KEYS = new ConcurrentHashMap<>();
    private YubiKey key;

    public static void nfcOn(Context context) {
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        shadowOf(NfcAdapter.getDefaultAdapter(context)).setEnabled(true);
    }

    /** Holds the key with this FIDO2 PIN (one key per PIN for the run, made the first time). */
    public static void hold(Context context, String pin) {
        hold(context, KEYS.computeIfAbsent(pin, YubiKey::new));
    }

    public static void hold(Context context, YubiKey key) {
        ShadowNfcAdapter nfc = shadowOf(NfcAdapter.getDefaultAdapter(context));
        if (nfc.isInReaderMode()) nfc.dispatchTagDiscovered(key.tag());
        else if (key.ndefUri() != null) context.startActivity(new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED,
                Uri.parse(key.ndefUri())).putExtra(NfcAdapter.EXTRA_TAG, key.tag()).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    @Implementation
    @Override
    protected void __constructor__(Tag tag) {
        key = YubiKey.of(tag);
    }

    @Implementation
    @Override
    protected byte[] transceive(byte[] data) throws IOException {
        if (key == null) throw new TagLostException("Tag was lost.");
        return key.transceive(data);
    }
}
