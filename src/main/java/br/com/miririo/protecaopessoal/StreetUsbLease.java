/*
 * Wraps a FidoConnection so sends and receives fail fast once the lease is closed. The connection
 * belongs to the lease, and close closes it at most once.
 */
package br.com.miririo.protecaopessoal;

import com.yubico.yubikit.core.fido.FidoConnection;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

final class StreetUsbLease implements AutoCloseable {
    private final FidoConnection connection;
    private final AtomicBoolean closed = new AtomicBoolean();

    StreetUsbLease(FidoConnection connection) {
        this.connection = connection;
    }

    /**
     * Checking before and after the transfer reports a close that happens during a blocking send
     * or receive.
     */
    void send(byte[] report) throws IOException {
        check();
        // Only full reports of exactly PACKET_SIZE bytes are accepted.
        if (report == null || report.length != FidoConnection.PACKET_SIZE) throw new IOException("Relatório FIDO inválido");
        connection.send(report);
        check();
    }

    byte[] receive() throws IOException {
        check();
        byte[] response = new byte[FidoConnection.PACKET_SIZE];
        connection.receive(response);
        check();
        return response;
    }

    private void check() throws IOException {
        if (closed.get()) throw new IOException("Conexão USB encerrada");
    }

    boolean isOpen() {
        return !closed.get();
    }

    @Override
    public void close() {
        if (closed.compareAndSet(false, true)) {
            // Close errors are swallowed, so close never throws.
            try { connection.close(); } catch (IOException ignored) { }
        }
    }
}
