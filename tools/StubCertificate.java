/*
 * Makes the certificate of the back-end stand-in (stubs/backend/BackendStub.java), once, with keytool:
 *   java tools/StubCertificate.java <hosts file> <out dir>
 * <out dir>/server.p12 holds the server's key (alias "stub", password "changeit") for every host name
 * in the hosts file; <out dir>/trust.p12 holds its certificate for the app's JVM to trust
 * (-Djavax.net.ssl.trustStore).
 */

import java.nio.file.*;
import java.util.*;
import java.util.stream.*;

public class StubCertificate {
    public static void main(String[] args) throws Exception {
        Path hosts = Paths.get(args[0]), out = Paths.get(args[1]);
        Path server = out.resolve("server.p12"), trust = out.resolve("trust.p12"), cert = out.resolve("stub.crt");
        if (Files.exists(server) && Files.exists(trust)) return;
        Files.createDirectories(out);
        for (Path p : List.of(server, trust, cert)) Files.deleteIfExists(p);
        String san = Files.readAllLines(hosts).stream().map(String::trim)
                .filter(l -> !l.isEmpty() && !l.startsWith("#")).map(l -> "dns:" + l.split("\\s+")[1])
                .collect(Collectors.joining(","));
        String keytool = Paths.get(System.getProperty("java.home"), "bin", "keytool").toString();
        run(keytool, "-genkeypair", "-alias", "stub", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                "-dname", "CN=api.example", "-ext", "SAN=" + san, "-storetype", "PKCS12",
                "-keystore", server.toString(), "-storepass", "changeit", "-keypass", "changeit");
        run(keytool, "-exportcert", "-alias", "stub", "-keystore", server.toString(), "-storepass", "changeit",
                "-file", cert.toString());
        run(keytool, "-importcert", "-noprompt", "-alias", "stub", "-file", cert.toString(), "-storetype", "PKCS12",
                "-keystore", trust.toString(), "-storepass", "changeit");
    }

    static void run(String... cmd) throws Exception {
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        if (p.waitFor() != 0) throw new IllegalStateException("failed: " + String.join(" ", cmd));
    }
}
