/*
 * Uses a plain TCP socket where OpenConnect runs a TLS VPN session. Its stats count only these
 * protocol lines, adding one byte per reply for the newline that readLine drops.
 */
package org.infradead.libopenconnect;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the OpenConnect client library (native, not served). It speaks the provider
 * stand-in's gateway protocol, one line each way: "LOGIN user password" is answered with
 * "OK tunnel-address" or "REFUSED message"; "PING" is echoed.
 */
public class LibOpenConnect {

    public static class VPNStats {
        public long txBytes;
        public long rxBytes;
    }

    private final VPNStats stats = new VPNStats();
    private Socket socket;
    private BufferedReader in;
    private String ipAddress;

    /**
     * Logs in at host:port. Returns null when accepted, else the server's refusal message.
     */
    public String connect(String host, int port, String user, String password) throws IOException {
        socket = new Socket(host, port);
        in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
        String reply = exchange("LOGIN " + user + " " + password);
        if (reply.startsWith("OK ")) {
            ipAddress = reply.substring(3);
            return null;
        }
        disconnect();
        return reply.replaceFirst("^REFUSED ", "");
    }

    public String getIPv4Address() {
        return ipAddress;
    }

    /**
     * One keep-alive; false once the connection is gone.
     */
    public boolean keepAlive() {
        try {
            return exchange("PING").equals("PING");
        } catch (IOException e) {
            return false;
        }
    }

    public synchronized VPNStats getStats() {
        VPNStats copy = new VPNStats();
        copy.txBytes = stats.txBytes;
        copy.rxBytes = stats.rxBytes;
        return copy;
    }

    public void disconnect() {
        try {
            socket.close();
        } catch (Exception e) {
            // already closed or never opened
        }
    }

    private String exchange(String line) throws IOException {
        byte[] out = (line + "\n").getBytes(StandardCharsets.UTF_8);
        OutputStream os = socket.getOutputStream();
        os.write(out);
        os.flush();
        String reply = in.readLine();
        if (reply == null) {
            throw new EOFException();
        }
        synchronized (this) {
            stats.txBytes += out.length;
            stats.rxBytes += reply.getBytes(StandardCharsets.UTF_8).length + 1;
        }
        return reply;
    }
}
