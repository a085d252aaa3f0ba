/*
 * Generates a new RSA key and a self-signed certificate with the JDK's keytool into a PKCS12 file
 * in a fresh temporary directory. The same file serves as the server's key material and as this
 * JVM's default trust store. Each call makes a new key, and the trust-store properties then point
 * at the newest file.
 */
package com.garvenor.android.vlcrstreamer;

import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * An HTTPS server on 127.0.0.1:443 for the vendor's host names (the run's hosts file, src/test/resources/test-hosts),
 * with a certificate made here that this JVM trusts. The caller adds its contexts and starts it.
 */
final class VendorHttps
{
	static HttpsServer create() throws Exception
	{
		File ks = new File(Files.createTempDirectory("vendor").toFile(), "vendor.p12");
		// The keytool exit code must be 0; the certificate names both host names and is valid for
		// two days.
		assertEquals(0, new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keyalg", "RSA",
				"-alias", "vendor", "-dname", "CN=vendor.example", "-ext", "SAN=dns:vendor.example,dns:blog.vendor.example",
				"-validity", "2", "-storetype", "PKCS12", "-keystore", ks.getPath(), "-storepass", "secret", "-keypass", "secret")
				.inheritIO().start().waitFor());
		KeyStore store = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(ks))
		{
			store.load(in, "secret".toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
		kmf.init(store, "secret".toCharArray());
		SSLContext ssl = SSLContext.getInstance("TLS", "SunJSSE");
		ssl.init(kmf.getKeyManagers(), null, null);
		// These properties take effect only for default SSL contexts created after this point.
		System.setProperty("javax.net.ssl.trustStore", ks.getPath());
		System.setProperty("javax.net.ssl.trustStorePassword", "secret");
		System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");

		// Binding port 443 on loopback must succeed; a backlog of 0 leaves the queue length to the
		// system default.
		HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		return server;
	}
}
