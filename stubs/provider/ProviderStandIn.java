package provider;

import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import app.myApps.ConfigAPI;
import app.myApps.McryptData;

/**
 * Stand-in for the VPN provider, on loopback only, in the process of the run that starts it and
 * stopped by that run. Its panel (the web API) serves a server list file (stubs/servers.json in
 * the start), encrypted with the app's scheme, to a request that carries the right token header, and answers validity and duration for a pin at
 * /v1/validity/PIN/PASSWORD and /v1/duration/PIN/PASSWORD. Its gateway takes "LOGIN pin password"
 * over TCP, answers "OK tunnel-address" or "REFUSED message", then echoes keep-alives.
 * It holds no account: every pin is refused unless a test adds one with addAccount.
 */
public class ProviderStandIn {

    public static final int PANEL_PORT = 18081;
    public static final int GATEWAY_PORT = 18443;

    private final ConfigAPI config = new ConfigAPI();
    // pin -> {password, expiry date}
    private final Map<String, String[]> accounts = new ConcurrentHashMap<>();
    private final String serverListFile;
    private HttpServer panel;
    private ServerSocket gateway;
    private Thread acceptor;

    public ProviderStandIn(String serverListFile) {
        this.serverListFile = serverListFile;
    }

    public void addAccount(String pin, String password, LocalDate expiry) {
        accounts.put(pin, new String[]{password, expiry.toString()});
    }

    public void start() throws IOException {
        InetAddress loopback = InetAddress.getLoopbackAddress();
        panel = HttpServer.create(new InetSocketAddress(loopback, PANEL_PORT), 0);
        panel.createContext("/", exchange -> {
            // the app asks for some paths with a double slash
            String[] path = exchange.getRequestURI().getPath().replaceAll("/+", "/").split("/");
            int status = 200;
            String body;
            if (!config.API_KEY.equals(exchange.getRequestHeaders().getFirst("token"))) {
                status = 403;
                body = "token refused";
            } else if (path.length == 3 && path[2].equals(config.serverList)) {
                body = new McryptData(config.SECRET_KEY).encrypt(
                        new String(Files.readAllBytes(Paths.get(serverListFile)), StandardCharsets.UTF_8));
            } else if (path.length == 5 && (path[2].equals("validity") || path[2].equals("duration"))) {
                String[] check = check(path[3], path[4]);
                body = String.format("{\"data\":[{\"status\":\"%s\",\"message\":\"%s\",\"duration\":\"%s\"}]}",
                        check[0], check[1], check[2]);
            } else {
                status = 404;
                body = "not found";
            }
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        panel.start();
        gateway = new ServerSocket();
        gateway.setReuseAddress(true);
        gateway.bind(new InetSocketAddress(loopback, GATEWAY_PORT));
        acceptor = daemon(() -> {
            while (true) {
                Socket socket = gateway.accept();
                daemon(() -> serve(socket));
            }
        });
    }

    public void stop() throws IOException, InterruptedException {
        panel.stop(0);
        gateway.close();
        // the port is free once the accepting thread has left accept()
        acceptor.join();
    }

    /**
     * {status, message, days left}: days left is negative once expired, -1 for an unknown pin.
     */
    private String[] check(String pin, String password) {
        String[] account = accounts.get(pin);
        if (account == null || !account[0].equals(password)) {
            return new String[]{"false", "Unknown pin " + pin, "-1"};
        }
        long days = ChronoUnit.DAYS.between(LocalDate.now(), LocalDate.parse(account[1]));
        return new String[]{String.valueOf(days >= 0), days >= 0 ? "Valid" : "Pin expired", String.valueOf(days)};
    }

    private void serve(Socket socket) throws IOException {
        try (Socket s = socket;
             BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
             PrintWriter out = new PrintWriter(s.getOutputStream(), true)) {
            String[] login = in.readLine().split(" ", 3);
            String[] check = check(login[1], login[2]);
            if (!check[0].equals("true")) {
                out.println("REFUSED Login refused: " + check[1]);
                return;
            }
            out.println("OK 10.8.0.2");
            for (String line; (line = in.readLine()) != null; ) {
                out.println(line);
            }
        }
    }

    private interface Task {
        void run() throws IOException;
    }

    private static Thread daemon(Task task) {
        Thread thread = new Thread(() -> {
            try {
                task.run();
            } catch (IOException e) {
                // the socket was closed
            }
        });
        thread.setDaemon(true);
        thread.start();
        return thread;
    }
}
