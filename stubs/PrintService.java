// A stand-in for the print service at https://www.printrelay.example, which can't be had here.
// Run: java stubs/PrintService.java JOBS_FOLDER
// HTTPS on 127.0.0.1:443 with stubs/printrelay.p12, which keytool makes when it is missing. A POST to
// /Receptionist.php with Username and PrinterKey answers the pending job JOBS_FOLDER/USER/KEY.txt as
// the whole body, or an empty body when there is none; with ClearPrintJobs=True it deletes that job.
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class PrintService {
    static final String KEYSTORE = "stubs/printrelay.p12";
    static final char[] PASSWORD = "printrelay".toCharArray();

    public static void main(String[] args) throws Exception {
        Path jobs = Path.of(args[0]);
        if (!Files.exists(Path.of(KEYSTORE))) {
            String keytool = Path.of(System.getProperty("java.home"), "bin", "keytool").toString();
            Process process = new ProcessBuilder(keytool, "-genkeypair", "-keystore", KEYSTORE,
                    "-storetype", "PKCS12", "-storepass", new String(PASSWORD), "-alias", "printrelay",
                    "-keyalg", "RSA", "-validity", "3650", "-dname", "CN=www.printrelay.example",
                    "-ext", "SAN=dns:www.printrelay.example").inheritIO().start();
            if (process.waitFor() != 0) throw new IllegalStateException("keytool failed");
        }
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(KEYSTORE)) {
            keyStore.load(in, PASSWORD);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, PASSWORD);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/Receptionist.php", exchange -> {
            Map<String, String> form = new HashMap<>();
            for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
                String[] kv = pair.split("=", 2);
                if (kv.length == 2) form.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
            }
            Path job = jobs.resolve(form.getOrDefault("Username", "")).resolve(form.getOrDefault("PrinterKey", "") + ".txt");
            byte[] body = new byte[0];
            if ("True".equals(form.get("ClearPrintJobs"))) {
                Files.deleteIfExists(job);
            } else if (Files.isRegularFile(job)) {
                body = Files.readAllBytes(job);
            }
            exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        System.out.println("Print service listening on https://www.printrelay.example/ for jobs in " + jobs);
    }
}
