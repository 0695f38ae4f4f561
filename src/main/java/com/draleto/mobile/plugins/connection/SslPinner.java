/*
 * Sets up TLS trust from a truststore bundled as a class resource and checks server certificates
 * against SHA-256 public key pins. createSocketFactory tries the BKS resource first and then the
 * JKS one. It builds an SSLContext from whichever loads and installs that context's socket factory
 * as the process-wide default for HttpsURLConnection. verifyPin hashes each certificate's encoded
 * public key, Base64-encodes the hash without line breaks and looks it up in the pin set for the
 * build mode.
 */
package com.draleto.mobile.plugins.connection;

import android.util.Base64;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import unnamed.PluginException;

public class SslPinner {

    /**
     * Filled once by the static block.
     */
    public static final HashMap<ConnectionService.BuildMode, HashSet<String>> PINS_BY_MODE = new HashMap<ConnectionService.BuildMode, HashSet<String>>();
    public static Logger LOG = Logger.getLogger(SslPinner.class.getName());

    // Base64 SHA-256 hashes of trusted public keys, per build mode
    static {
        // Release pins; debug mode accepts these as well as its own set, as verifyPin shows.
        HashSet<String> pins = new HashSet<String>(Arrays.asList(
                "M2ycxJwbq1bZtZhuqt8G7GqDNt6rfI883tjsd9EzHRs=",
                "am5m+HAA47Tjj5Vi9ZZgm8usgJQpSzwaIPbDyvM0HPc=",
                "q4Zg7m0Oo2LRVCud48WCVA9iTxEek8Uo/yUM/A5iNmU=",
                "qYUVwgA9sOZyE//hTDK5dnN7038EWbF7dnxHzPRk9f4=",
                "OltLbkco+45yWpxHf8dXL7yvMe/w+fzqsS2ox/8jGZA=",
                "8ivPkcwoYteLHBtYGV4LWx2TTaUQUzjdE4n9qV0WjOU=",
                "RcYSYnSjFZL70gSZOp2ynu79wn1Q53slJTkIMgHk2/4=",
                "RlRAGr9P0x8UUaC/6ZkHp8h6qcsTDp9Vv+A4xd6NJiE=",
                "QO+EPzWKetY3++4Kz/coMPUuzGXEPh1Dr2VjJMwvpyw=",
                "SPsWl+/Dy1Atuo+U4OsgGac6YWqzlxyAgs0e/LqrdJo=",
                "QG8icYkW/bo82vVrOYZ3X36SjDWe3Soz0R4ZBdLbxW0=",
                "wanOQAs7JqcvL1Pw8mL/v3SpM/GLOllLALDqf9Owy00=",
                "hUgkdCLuaYDNDpHci3v7vLMKizy6affyqg9ZPyPHOCI="
        ));
        HashSet<String> pinsDebug = new HashSet<String>(Arrays.asList(
                "/e/CEP8vZokTemj9+fB2HRoHUyggK54grUo/soACgUk=",
                "CpfE23z8K0AsnyGbJgFtmTnAuItODezjVcLAQou1Pvw=",
                "u7xW66D03g/grIjTAj6SplxQXOVtXrDFOrxTFycBpuI=",
                "by3vACFmudrD1EPuRyrS4Kv6z2NC5HDQGjFOG6+zuNc=",
                "cleCwv+5FxKylDYSmILpNQdsu12yuGt+Cs63z8eML7M=",
                "GUeHQQ/i5Tqis/+TbkQgmajlcmOtAIKTF+SJxthMX0s=",
                "Luy2N2axknDDA3vkqy9OZQEjXfSj2C2BB/pAp0bzLNQ="
        ));
        PINS_BY_MODE.put(ConnectionService.BuildMode.release_mode, pins);
        PINS_BY_MODE.put(ConnectionService.BuildMode.debug_mode, pinsDebug);
    }

    /**
     * Holds the context from the last successful createSocketFactory call and stays null until
     * then.
     */
    public SSLContext sslContext = null;

    /**
     * Synchronized, so concurrent callers build and install the default factory one at a time.
     */
    public synchronized SSLSocketFactory createSocketFactory() throws PluginException {
        Exception error = null;
        try {
            KeyStore keyStore = null;
            try {
                // A failure here is only logged, and the null keystore sends control on to the JKS
                // attempt.
                keyStore = loadKeyStore("/truststore.bks");
            } catch (Exception ex) {
                LOG.info("Could not read android truststore format. OK, try Java format");
            }
            if (keyStore == null) {
                try {
                    keyStore = loadKeyStore("/truststore.jks");
                } catch (Exception ex) {
                    LOG.info("Could not read java truststore format.");
                }
            }
            if (keyStore != null) {
                TrustManagerFactory tmf =
                        TrustManagerFactory.getInstance(
                                TrustManagerFactory.getDefaultAlgorithm());
                tmf.init(keyStore);

                sslContext = SSLContext.getInstance("TLS");
                // No key managers are given and the default random source is used, so only server
                // trust is configured here.
                sslContext.init(null, tmf.getTrustManagers(), null);
                SSLSocketFactory sslSocketFactory = sslContext.getSocketFactory();
                // Setting the default affects every later HttpsURLConnection in the process, not
                // just callers that use the returned factory.
                HttpsURLConnection.setDefaultSSLSocketFactory(sslSocketFactory);
                return sslSocketFactory;
            } else {
                LOG.severe("Could not load truststore.");
                // This exception is caught by the handler below and wrapped again, so callers
                // always get the security infrastructure message.
                throw new PluginException("Could not load truststore.");
            }
        } catch (Exception e) {
            error = e;
        }
        LOG.log(Level.SEVERE, "EQServicePlugin: Could not initialize Security infrastructure. ", error);
        throw new PluginException("EQServicePlugin: Could not initialize Security infrastructure. ", error, null);
    }

    public final KeyStore loadKeyStore(String path) throws IOException, KeyStoreException, NoSuchAlgorithmException, CertificateException {
        // bks format is android specific, jks format is java specific
        BufferedInputStream in = new BufferedInputStream(getClass().getResourceAsStream(path));
        // Both resource paths are read with the platform's default keystore type and the same
        // fixed password.
        KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
        keyStore.load(in, "password".toCharArray());
        return keyStore;
    }

    public boolean verifyPin(HttpsURLConnection conn, ConnectionService.BuildMode buildMode) {
        java.security.cert.Certificate[] certs = null;
        try {
            certs = conn.getServerCertificates();
            // digest() resets the MessageDigest, so each certificate in the chain is hashed on its
            // own.
            MessageDigest digest = MessageDigest.getInstance("SHA-256");

            // One matching certificate anywhere in the chain, leaf or issuer, is enough to accept
            // the connection.
            for (java.security.cert.Certificate cert : certs) {
                byte key[] = ((X509Certificate) cert).getPublicKey().getEncoded();
                digest.update(key, 0, key.length);
                String hash = Base64.encodeToString(digest.digest(), Base64.NO_WRAP);
                if (buildMode == ConnectionService.BuildMode.release_mode) {
                    HashSet<String> pins = PINS_BY_MODE.get(ConnectionService.BuildMode.release_mode);
                    if (pins.contains(hash)) {
                        return true;
                    }
                } else if (buildMode == ConnectionService.BuildMode.debug_mode) {
                    // Debug mode checks its own pins first and then falls back to the release
                    // pins, so debug builds also accept release servers.
                    HashSet<String> pins = PINS_BY_MODE.get(ConnectionService.BuildMode.debug_mode);
                    if (pins.contains(hash)) {
                        return true;
                    } else {
                        HashSet<String> releasePins = PINS_BY_MODE.get(ConnectionService.BuildMode.release_mode);
                        if (releasePins.contains(hash)) {
                            return true;
                        }
                    }
                }
            }
            // Reached when no certificate matches, or when the mode is neither release nor debug,
            // for example null.
            return false;
        } catch (Exception ex) {
            // Errors such as a non-X.509 certificate or an unconnected connection count as a
            // failed check.
            ex.printStackTrace();
            return false;
        }
    }
}
