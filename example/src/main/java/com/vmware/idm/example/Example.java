/*
 * Prints the result of one call to each library part: a random password, the JCE provider name, a
 * property file edited in place, a derived service URL, and a diagnostic tree and a RootMedia
 * written as JSON. Everything up to there works on values it builds itself. The Spring context
 * part then reads and changes the appliance keystore and CA store, so it needs the setup the class
 * comment names.
 */
package com.vmware.idm.example;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.vmware.horizon.pki.util.CertUtilities;
import com.vmware.horizon.random.SecureRandomUtils;
import com.vmware.horizon.security.SecurityProviderHelper;
import com.vmware.horizon.utils.KeystoreUtilities;
import com.vmware.idm.analytics.RootMedia;
import com.vmware.idm.common.ServiceUrls;
import com.vmware.idm.config.CaCertificateManagement;
import com.vmware.idm.config.TomcatCertificateManagement;
import com.vmware.idm.config.TomcatConfiguration;
import com.vmware.idm.diagnostic.executor.DataPoint;
import com.vmware.idm.diagnostic.model.DiagnosticResult;
import com.vmware.idm.diagnostic.model.DiagnosticStatus;
import com.vmware.idm.util.TomcatUtils;
import com.vmware.idm.util.WatchedPropertyFile;

import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.util.List;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * Calls each library part once on input it makes, and prints the results. The 002_idm components
 * use the appliance folders that the README's setup made, and demo/root-ca.pem and
 * demo/tomcat.pem, the root CA and the Tomcat certificate that it signed.
 */
public final class Example {

    private Example() {}

    public static void main(String[] args) throws Exception {
        // The password is random, so this line differs on every run.
        System.out.println("Password: " + SecureRandomUtils.createPassword(16, 2, 2, 2, 2, true));
        System.out.println("Provider: " + SecurityProviderHelper.getJceProviderName());

        Path file = Files.createTempFile("example", ".properties");
        Files.write(file, List.of("# example settings", "greeting=hello"));
        WatchedPropertyFile properties = WatchedPropertyFile.load(file);
        // setProperty rewrites the file on disk, and the value is read back from the same instance
        // before the file is deleted.
        properties.setProperty("greeting", "hello, world");
        System.out.println("Property greeting: " + properties.getProperty("greeting"));
        Files.delete(file);

        System.out.println("Reports URL: "
                + ServiceUrls.deriveBaseUrl("https://acme.idm.example.com:8443/SAAS/API", "reports"));

        ObjectMapper mapper = new ObjectMapper();
        DiagnosticResult database = new DiagnosticResult();
        database.setLabel("Database");
        database.setStatus(DiagnosticStatus.WARNING);
        DataPoint latency = DataPoint.DataPointBuilder.aDataPoint().build();
        latency.setLabel("Latency");
        latency.setValue("250 ms");
        database.addDataPoint(latency);
        DiagnosticResult system = new DiagnosticResult();
        system.setLabel("System");
        system.addDiagnosticResult(database);
        // The returned status, WARNING here, is discarded, so the printed JSON shows only what
        // rollupStatus stored in the results.
        system.rollupStatus();
        System.out.println("Diagnostics: " + mapper.writeValueAsString(system));

        RootMedia root = new RootMedia().withHealthUri(URI.create("https://acme.example.com/analytics/health"))
                .withReportsUri(URI.create("https://acme.example.com/analytics/reports"));
        System.out.println("Root media: " + mapper.writeValueAsString(root));

        try (AnnotationConfigApplicationContext context =
                     new AnnotationConfigApplicationContext("com.vmware.idm.config", "com.vmware.idm.util")) {
            TomcatConfiguration tomcat = context.getBean(TomcatConfiguration.class);
            System.out.println("HTTPS port: " + tomcat.getHttpsPort());

            CaCertificateManagement ca = context.getBean(CaCertificateManagement.class);
            // The root CA is added first, so the size printed next includes it.
            ca.addCert(Files.readString(Paths.get("demo", "root-ca.pem")));
            System.out.println("CA store entries: " + ca.loadCaCertStore().size());

            // The Tomcat key gets the certificate that the root CA signed in place of its own.
            KeyStore keyStore = KeystoreUtilities.getInstance().loadKeystore(tomcat.getKeystoreLocation(),
                    tomcat.getKeystorePwd(), tomcat.getKeystoreType());
            // The key is opened with the keystore password, and the cast needs the alias to hold a
            // private key.
            PrivateKey key = (PrivateKey) keyStore.getKey(tomcat.getHttpsAlias(), tomcat.getKeystorePwd().toCharArray());
            TomcatCertificateManagement certificates = context.getBean(TomcatCertificateManagement.class);
            // The new chain is a single certificate, stored under the same alias together with the
            // existing key.
            certificates.addCert(tomcat.getHttpsAlias(),
                    List.of(CertUtilities.parsePemCertificate(Files.readString(Paths.get("demo", "tomcat.pem")))), key);
            // Reading the chain back shows what addCert stored.
            System.out.println("Tomcat chain:\n" + certificates.loadPEMCertChain(tomcat.getHttpsAlias()));

            System.out.println("Restart: " + context.getBean(TomcatUtils.class).restartApplianceService(null));
        }
    }
}
