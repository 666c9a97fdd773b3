/*
 * Runs a bound service that lets one external app, identified by package name and SHA-256
 * signing-certificate hash, take exclusive ownership and exchange byte arrays with an attached USB
 * security key over a FIDO connection. A caller first acquires ownership with its session binder,
 * which sets the static foregroundOwner flag read through blocked(). It then opens a USB lease,
 * gets back a random lease id and passes that id with each send, receive, status or close.
 * Release, death of the owner's binder and service destruction each end ownership and close the
 * lease.
 */
package br.com.miririo.protecaopessoal;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.yubico.yubikit.android.YubiKitManager;
import com.yubico.yubikit.android.transport.usb.UsbYubiKeyDevice;
import com.yubico.yubikit.core.YubiKeyDevice;
import com.yubico.yubikit.core.fido.FidoConnection;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

public final class StreetKeyPriorityService extends Service {
    private static final String DESCRIPTOR = "br.com.miririo.protecaopessoal.KEY_PRIORITY";
    private static final byte[] VEL_CERT = hex("56233ddd5826e3d7b96c32c2c16390f14c3719e472bcbd8a35f0cfa18382c31e");
    private static volatile boolean foregroundOwner;

    /**
     * True while some caller holds ownership; the flag is written only under the service lock.
     */
    static boolean blocked() { return foregroundOwner; }

    private static byte[] hex(String value) {
        byte[] result = new byte[value.length() / 2];
        for (int i = 0; i < result.length; i++) {
            result[i] = (byte) Integer.parseInt(value.substring(i * 2, i * 2 + 2), 16);
        }
        return result;
    }

    /**
     * On API 28 and later the platform compares certificate digests; earlier versions hash every
     * listed signature and accept any match. A missing package or any other failure returns false.
     */
    private boolean trustedCertificate() {
        PackageManager manager = getPackageManager();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return manager.hasSigningCertificate("app.veltrunix", VEL_CERT, PackageManager.CERT_INPUT_SHA256);
        }
        try {
            PackageInfo info = manager.getPackageInfo("app.veltrunix", PackageManager.GET_SIGNATURES);
            Signature[] signatures = info.signatures;
            if (signatures != null) {
                for (Signature signature : signatures) {
                    byte[] hash = MessageDigest.getInstance("SHA-256").digest(signature.toByteArray());
                    if (MessageDigest.isEqual(hash, VEL_CERT)) return true;
                }
            }
        } catch (Exception ignored) {
        }
        return false;
    }

    private UsbManager usb;
    private UsbDevice device;
    private IBinder owner;
    private IBinder.DeathRecipient death;
    private volatile StreetUsbLease lease;
    private long leaseId;

    private final BroadcastReceiver detached = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) {
            UsbDevice removed = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                    ? intent.getParcelableExtra(UsbManager.EXTRA_DEVICE, UsbDevice.class)
                    : intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
            synchronized (StreetKeyPriorityService.this) {
                // Closes the lease only when the removed device is the one it was opened on; other
                // detachments are ignored.
                if (device != null && device.equals(removed)) closeUsb();
            }
        }
    };

    private final Binder api = new Binder() {
        @Override protected boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {
            // Codes outside the seven operations go to Binder's default handling, so standard
            // transactions such as interface queries still work.
            if (code < IBinder.FIRST_CALL_TRANSACTION || code > IBinder.FIRST_CALL_TRANSACTION + 6) {
                return super.onTransact(code, data, reply, flags);
            }
            // Caller parcels must write, in order, the interface token, a session binder, then a
            // lease id for operations 3 to 6, and for operation 3 the bytes to send.
            data.enforceInterface(DESCRIPTOR);
            String[] packages = getPackageManager().getPackagesForUid(Binder.getCallingUid());
            // Every operation, including release and status, needs the expected package under the
            // calling uid and a matching signing certificate.
            if (packages == null || !Arrays.asList(packages).contains("app.veltrunix") || !trustedCertificate()) {
                throw new SecurityException("Aplicativo não autorizado");
            }
            IBinder caller = data.readStrongBinder();
            if (caller == null) throw new SecurityException("Sessão ausente");
            // Identity is cleared so USB and package-manager calls run as this app, and the
            // finally block restores it on every path.
            long identity = Binder.clearCallingIdentity();
            try {
                // 0 acquire, 1 release, 2 open, 3 send, 4 receive, 5 close, 6 status.
                int operation = code - IBinder.FIRST_CALL_TRANSACTION;
                if (operation <= 1) {
                    synchronized (StreetKeyPriorityService.this) {
                        // A release from a binder that is not the owner is ignored, so one session
                        // cannot end another's.
                        if (operation == 0) acquire(caller); else if (caller.equals(owner)) release();
                    }
                    reply.writeNoException();
                    return true;
                }
                long requested = operation == 2 ? 0L : data.readLong();
                StreetUsbLease exchange;
                synchronized (StreetKeyPriorityService.this) {
                    if (!foregroundOwner || !caller.equals(owner)) {
                        throw new SecurityException("Sessão fora do primeiro plano");
                    }
                    if (operation == 2) {
                        long handle = openUsb();
                        reply.writeNoException();
                        reply.writeLong(handle);
                        return true;
                    }
                    // A stale id selects no lease. After closeUsb, leaseId is 0 and lease is null,
                    // so an old id gets null, and a request carrying 0 also gets null.
                    exchange = requested == leaseId ? lease : null;
                    if (operation == 6) {
                        reply.writeNoException();
                        // Reports 1 only if the lease is open and the device is still in the
                        // system's list of attached devices.
                        reply.writeInt(exchange != null && exchange.isOpen() && device != null
                                && usb.getDeviceList().containsKey(device.getDeviceName()) ? 1 : 0);
                        return true;
                    }
                    if (operation == 5) {
                        if (exchange != null) closeUsb();
                        reply.writeNoException();
                        return true;
                    }
                }
                // send and receive run outside the lock, so a blocking exchange does not stall
                // acquire, release or status calls.
                if (exchange == null) throw new IOException("Conexão USB encerrada");
                if (operation == 3) {
                    exchange.send(data.createByteArray());
                    reply.writeNoException();
                    return true;
                }
                byte[] response = exchange.receive();
                reply.writeNoException();
                reply.writeByteArray(response);
                return true;
            } catch (IOException failure) {
                // An IOException reaches the caller as an IllegalStateException carrying the same
                // message.
                reply.writeException(new IllegalStateException(failure.getMessage()));
                return true;
            } finally {
                Binder.restoreCallingIdentity(identity);
            }
        }
    };

    @Override public void onCreate() {
        super.onCreate();
        usb = (UsbManager) getSystemService(Context.USB_SERVICE);
        new YubiKitManager(this);
        StreetUsbFidoHandler.register();
        IntentFilter filter = new IntentFilter(UsbManager.ACTION_USB_DEVICE_DETACHED);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) registerReceiver(detached, filter, RECEIVER_NOT_EXPORTED);
        else registerReceiver(detached, filter);
        StreetNfcDispatch.sync(this);
    }

    @Override public IBinder onBind(Intent intent) { return api; }

    /**
     * Re-acquiring by the current owner does nothing; a new caller first releases the previous
     * owner and its USB lease.
     */
    private void acquire(IBinder caller) throws RemoteException {
        if (caller.equals(owner)) return;
        release();
        owner = caller;
        death = () -> {
            synchronized (StreetKeyPriorityService.this) {
                if (caller.equals(owner)) release();
            }
        };
        try {
            // If linking fails, the caller is already dead, so ownership is rolled back and the
            // error rethrown.
            caller.linkToDeath(death, 0);
            foregroundOwner = true;
            StreetNfcDispatch.sync(this);
        } catch (RemoteException failure) {
            release();
            throw failure;
        }
    }

    private void release() {
        // The lease is closed before ownership is cleared, so no USB connection outlives its
        // owner.
        closeUsb();
        if (owner != null && death != null) owner.unlinkToDeath(death, 0);
        owner = null;
        death = null;
        foregroundOwner = false;
        StreetNfcDispatch.sync(this);
    }

    private long openUsb() throws IOException {
        // Reuses an open lease and its id. Otherwise it takes the first attached device with
        // YubiKeyDevice.YUBICO_VENDOR_ID, USB permission and FIDO support, or returns 0 when no
        // device qualifies.
        if (lease != null && lease.isOpen()) return leaseId;
        for (UsbDevice candidate : usb.getDeviceList().values()) {
            if (candidate.getVendorId() != YubiKeyDevice.YUBICO_VENDOR_ID || !usb.hasPermission(candidate)) continue;
            UsbYubiKeyDevice key = new UsbYubiKeyDevice(usb, candidate);
            if (!key.supportsConnection(FidoConnection.class)) continue;
            FidoConnection connection = key.openConnection(FidoConnection.class);
            device = candidate;
            lease = new StreetUsbLease(connection);
            // Draws again until the value is positive, which keeps 0 free as the no-lease value.
            do { leaseId = new SecureRandom().nextLong(); } while (leaseId <= 0L);
            return leaseId;
        }
        return 0L;
    }

    private void closeUsb() {
        // The fields are cleared before close, so later lookups see no lease while close runs.
        StreetUsbLease current = lease;
        lease = null;
        device = null;
        leaseId = 0L;
        if (current != null) current.close();
    }

    @Override public void onDestroy() {
        synchronized (this) { release(); }
        unregisterReceiver(detached);
        super.onDestroy();
    }
}
