/*
 * Builds a minimal appliance layout once, before all tests: a Tomcat conf folder with
 * catalina.properties, two empty JKS stores, a CA password file and a stub service script. It then
 * starts a Spring context over the config and util packages. The tests share that context and
 * those files, so each test leaves the files usable for the others: CA certificates pile up in one
 * store, the action log grows with each restart, and the password file is restored after it is
 * removed.
 */
package com.vmware.idm.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vmware.horizon.pki.util.CertUtilities;
import com.vmware.horizon.utils.exceptions.KeystoreException;
import com.vmware.idm.common.constants.Const;
import com.vmware.idm.util.TomcatUtils;

import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.catalina.LifecycleState;
import org.apache.catalina.core.StandardContext;
import org.apache.catalina.session.StandardManager;
import org.apache.catalina.session.StandardSession;
import org.apache.catalina.session.StandardSessionFacade;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * Runs the components through Spring on the install and instance folders that the build points
 * Const at, made here as a new appliance would have them.
 */
class IdmComponentsTest {

    /**
     * This is the catalina.base property when set, else the install directory.
     */
    private static final Path INSTANCE_CONF = Paths.get(com.tricipher.tacsag.common.Const.idmInstanceDirectory, "conf");
    private static final Path CA_PASSWORD_FILE = Paths.get(Const.confDirectory, "cakeystore.pass");
    private static final Path ACTIONS = Paths.get(com.tricipher.tacsag.common.Const.scriptDirectory, "horizonService.actions");
    private static AnnotationConfigApplicationContext context;

    private static String resource(String name) throws Exception {
        return new String(IdmComponentsTest.class.getResourceAsStream("/" + name).readAllBytes());
    }

    private static void newStore(Path path, String password) throws Exception {
        KeyStore store = KeyStore.getInstance("JKS");
        // Loading from null creates an empty store, which is then saved under the given password.
        store.load(null, null);
        try (OutputStream out = Files.newOutputStream(path)) {
            store.store(out, password.toCharArray());
        }
    }

    @BeforeAll
    static void setUp() throws Exception {
        Files.createDirectories(INSTANCE_CONF);
        Files.createDirectories(Paths.get(Const.confDirectory));
        Path scripts = Files.createDirectories(Paths.get(com.tricipher.tacsag.common.Const.scriptDirectory));
        // REPLACE_EXISTING lets the setup rerun over a folder left by an earlier run.
        Files.copy(Paths.get("../stubs/horizonService.sh"), scripts.resolve("horizonService.sh"),
                StandardCopyOption.REPLACE_EXISTING);
        // Starting without the action log makes the restart counts in the last test begin at zero.
        Files.deleteIfExists(ACTIONS);
        // The keystore location is relative and the https port line is commented out, so the reads
        // below show how those cases resolve.
        Files.write(INSTANCE_CONF.resolve("catalina.properties"), List.of("# TLS", "nio-ssl.ssl.keystore.location=conf/tc.jks",
                "nio-ssl.ssl.keystore.password=tcpass", "nio-ssl.ssl.keystore.type=JKS", "nio-ssl.ssl.key.alias=idm",
                "#nio-ssl.https.port=443"));
        newStore(INSTANCE_CONF.resolve("tc.jks"), "tcpass");
        newStore(Paths.get(Const.confDirectory, "idm-cacerts"), "capass");
        Files.writeString(CA_PASSWORD_FILE, "capass\n");
        context = new AnnotationConfigApplicationContext("com.vmware.idm.config", "com.vmware.idm.util");
    }

    @AfterAll
    static void tearDown() {
        context.close();
    }

    @Test
    void tomcatConfigurationReadsAndWritesSettings() throws Exception {
        TomcatConfiguration configuration = context.getBean(TomcatConfiguration.class);
        // The relative location conf/tc.jks comes back resolved against the instance directory.
        assertEquals(INSTANCE_CONF.resolve("tc.jks").toString(), configuration.getKeystoreLocation());
        assertEquals("tcpass", configuration.getKeystorePwd());
        assertEquals("JKS", configuration.getKeystoreType());
        assertEquals("idm", configuration.getHttpsAlias());
        // No passthrough alias line exists, so the result is null. The three ports below come back
        // with no active line, the https one even though its line is commented out.
        assertNull(configuration.getPassthroughAlias());
        assertEquals(443, configuration.getHttpsPort());
        assertEquals(7443, configuration.getPassthroughPort());
        assertEquals(8443, configuration.getAdminPort());

        configuration.setHttpsPort(9443);
        configuration.setPassthroughPort(9444);
        assertEquals(9443, configuration.getHttpsPort());
        List<String> lines = Files.readAllLines(INSTANCE_CONF.resolve("catalina.properties"));
        // The setters write back into catalina.properties; the passthrough port uses its own key,
        // https.passthrough.port.
        assertTrue(lines.contains("nio-ssl.https.port=9443") && lines.contains("https.passthrough.port=9444"), lines.toString());
    }

    @Test
    void caCertificateIsStoredPublishedAndFound() throws Exception {
        CaCertificateManagement ca = context.getBean(CaCertificateManagement.class);
        String rootPem = resource("root-ca.pem");
        X509Certificate root = CertUtilities.parsePemCertificate(rootPem);
        // Counting first lets the assertions hold whatever earlier tests put in the shared CA
        // store.
        int before = ca.loadCaCertStore().size();

        // A PEM body that isn't a certificate is refused and leaves the store unchanged.
        assertThrows(CertificateException.class, () -> ca.addCert("-----BEGIN CERTIFICATE-----\nbad\n-----END CERTIFICATE-----"));
        assertEquals(before, ca.loadCaCertStore().size());

        ca.addCert(rootPem);
        assertEquals(before + 1, ca.loadCaCertStore().size());
        assertEquals(root, ca.loadRootCa(root.getSubjectX500Principal().getName()));
        assertNull(ca.loadRootCa("CN=Unknown"));
        String alias = ca.loadCaCertStore().aliases().nextElement();
        // Adding also writes the certificate as alias.pem into a fixed published-certs folder
        // under /usr/local/horizon, and that file's text matches the input PEM.
        assertEquals(rootPem.trim(), Files.readString(Paths.get("/usr/local/horizon/scripts/published-certs", alias + ".pem")).trim());
    }

    @Test
    void missingCaPasswordFileIsRefused() throws Exception {
        // A new instance, made outside the Spring context, must refuse to add a certificate while
        // the CA password file is absent; finally puts the file back because the other tests share
        // it.
        Files.delete(CA_PASSWORD_FILE);
        try {
            assertThrows(KeystoreException.class, () -> new CaCertificateManagement().addCert(resource("root-ca.pem")));
        } finally {
            Files.writeString(CA_PASSWORD_FILE, "capass\n");
        }
    }

    @Test
    void chainIsStoredAndCompletedWithRoot() throws Exception {
        TomcatCertificateManagement tomcat = context.getBean(TomcatCertificateManagement.class);
        String rootPem = resource("root-ca.pem");
        String serverPem = resource("server.pem");
        // The root goes into the CA store first, since the chain returned below is completed from
        // there.
        context.getBean(CaCertificateManagement.class).addCert(rootPem);
        // Strips the PEM armor lines and all whitespace, which leaves Base64 of the PKCS#8 EC key.
        String key = resource("server.key").replaceAll("-----[A-Z ]+-----|\\s", "");
        PrivateKey privateKey = KeyFactory.getInstance("EC").generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(key)));
        X509Certificate server = CertUtilities.parsePemCertificate(serverPem);
        X509Certificate root = CertUtilities.parsePemCertificate(rootPem);

        tomcat.addCert("idm", List.of(server), privateKey);
        // Given only the server certificate, the stored chain ends with the root, and each PEM
        // sits on its own lines.
        assertEquals(serverPem.trim() + "\n" + rootPem.trim() + "\n", tomcat.loadPEMCertChain("idm"));

        tomcat.addCert("full", List.of(server, root), privateKey);
        // Given the root as well, the chain holds it once, not twice; an unknown alias yields an
        // empty string, not null.
        assertEquals(serverPem.trim() + "\n" + rootPem.trim() + "\n", tomcat.loadPEMCertChain("full"));
        assertEquals("", tomcat.loadPEMCertChain("unknown"));
    }

    @Test
    void restartStopsSessionManagerAndRunsServiceScript() throws Exception {
        StandardManager manager = new StandardManager();
        manager.setContext(new StandardContext());
        StandardSession session = new StandardSession(manager);
        // The proxy answers getSession with a facade over the test session and returns null for
        // every other method.
        HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {HttpServletRequest.class}, (proxy, method, args) ->
                        "getSession".equals(method.getName()) ? new StandardSessionFacade(session) : null);
        TomcatUtils utils = context.getBean(TomcatUtils.class);

        // Restarting with a request stops that session's manager; a null request still succeeds.
        assertTrue(utils.restartApplianceService(request));
        assertEquals(LifecycleState.STOPPED, manager.getState());
        assertTrue(utils.restartApplianceService(null));
        waitForRestarts(2);

        long start = System.currentTimeMillis();
        // With the second argument true, the call returns within a second, but the script runs at
        // least five seconds after the call started.
        assertTrue(utils.restartApplianceService(null, true));
        assertTrue(System.currentTimeMillis() - start < 1000);
        waitForRestarts(3);
        assertTrue(System.currentTimeMillis() - start >= 5000);
    }

    /**
     * Polls every 100 ms for up to 15 s until the action log written by the stub script holds
     * count lines, each ending in restart.
     */
    private static void waitForRestarts(int count) throws Exception {
        long deadline = System.currentTimeMillis() + 15_000;
        while (System.currentTimeMillis() < deadline) {
            if (Files.exists(ACTIONS) && Files.readAllLines(ACTIONS).size() >= count) {
                assertTrue(Files.readAllLines(ACTIONS).stream().allMatch(l -> l.endsWith(" restart")));
                return;
            }
            Thread.sleep(100);
        }
        // Reached only on timeout; asserting that null is not null always fails, and the failure
        // carries the message.
        assertNotNull(null, "restart " + count + " not recorded");
    }
}
