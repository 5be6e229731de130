package com.ibm.tspaces.util.jsse;

import java.io.FileInputStream;
import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

/**
 * Builds SSL contexts from key store descriptions.
 */
public class JsseUtil {

  /**
   * @param protocol the SSL protocol, null for "TLS"
   * @param keys the key store with this side's keys; no keys if its file is null
   * @param trust the trusted certificates; the default trust if its file is null
   * @return an initialized SSL context
   */
  public static SSLContext initSslContext(String protocol, KeystoreDesc keys, KeystoreDesc trust)
      throws KeyManagementException, CertificateException, KeyStoreException,
             NoSuchAlgorithmException, UnrecoverableKeyException, IOException {
    KeyManager[] keyManagers = null;
    if (keys != null && keys.getFile() != null) {
      String algo = (keys.getAlgorithm() == null)
          ? KeyManagerFactory.getDefaultAlgorithm() : keys.getAlgorithm();
      KeyManagerFactory kmf = KeyManagerFactory.getInstance(algo);
      kmf.init(load(keys), password(keys));
      keyManagers = kmf.getKeyManagers();
    }
    TrustManager[] trustManagers = null;
    if (trust != null && trust.getFile() != null) {
      String algo = (trust.getAlgorithm() == null)
          ? TrustManagerFactory.getDefaultAlgorithm() : trust.getAlgorithm();
      TrustManagerFactory tmf = TrustManagerFactory.getInstance(algo);
      tmf.init(load(trust));
      trustManagers = tmf.getTrustManagers();
    }
    SSLContext ctx = SSLContext.getInstance(protocol == null ? "TLS" : protocol);
    ctx.init(keyManagers, trustManagers, null);
    return ctx;
  }

  private static char[] password(KeystoreDesc desc) {
    return (desc.getPassword() == null) ? null : desc.getPassword().toCharArray();
  }

  private static KeyStore load(KeystoreDesc desc)
      throws KeyStoreException, IOException, NoSuchAlgorithmException, CertificateException {
    KeyStore ks = KeyStore.getInstance(desc.getType() == null
        ? KeyStore.getDefaultType() : desc.getType());
    FileInputStream in = new FileInputStream(desc.getFile());
    try {
      ks.load(in, password(desc));
    } finally {
      in.close();
    }
    return ks;
  }
}
