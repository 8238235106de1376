/*
 * Creates, reads and signs with a BKS keystore file that holds an EC private key and certificate
 * under a fixed alias. createKeyStore generates a 224-bit EC pair and builds a self-signed X.509
 * certificate valid for ten years. It assembles the to-be-signed ASN.1 structure by hand, signs it
 * with SHA224withECDSA, and writes the store with a second alias as well. getPublicKeyBase64 can
 * rebuild the store and returns the certificate's public key. signData and signBase64 sign bytes
 * with the stored key and check the result against the certificate, and hasKeyEntry tests whether
 * the entry opens. Every load and store uses PASSWORD for the file, while key entries use the
 * caller's password.
 */
package app.security;

import A7.h_2;

import B7.i_2;

import android.util.Base64;
import android.util.Log;

import e7.s_2;
import e7.u_2;

import i5.k_2;
import i5.l_2;
import i5.o_2;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.SignatureException;
import java.security.UnrecoverableEntryException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Calendar;
import java.util.Date;

import o5.G_2;
import o5.N_2;
import o5.T_2;
import o5.f0_2;
import o5.i0_2;
import o5.r_2;
import o5.s0_2;
import o5.z_2;

public final class KeyStoreManager {
    /**
     * Store-level password used for every load and store of the file; it is separate from the
     * per-entry password callers pass in.
     */
    public static final char[] PASSWORD = "android".toCharArray();

    /**
     * The parameter named alias holds the text whose bytes are signed, using the platform default
     * charset; the store alias is fixed. The signature is returned as single-line Base64, or null
     * when signData fails.
     */
    public static String signBase64(String alias, char[] password, File file) {
        byte[] signedMessage = signData("com.calsara.libc2d",alias.getBytes(), password, file);

        if (signedMessage == null){
            return null;
        }else{
            return Base64.encodeToString(signedMessage, Base64.NO_WRAP);
        }
    }

    public static void createKeyStore(File file, char[] password)
            throws c7.c_2, IOException, KeyStoreException,
            NoSuchAlgorithmException, CertificateException, InvalidKeySpecException {

        // GENERACIÓN DE CERTIFICADO X.509
        final KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance("EC");
        // The 224-bit size selects the curve, and the signature name used later must stay an ECDSA
        // one to match this EC key.
        final SecureRandom random = new SecureRandom();

        keyPairGenerator.initialize(224, random);
        final KeyPair keyPair = keyPairGenerator.generateKeyPair();

        final Calendar validFrom = Calendar.getInstance();
        final Date validityBeginDate = validFrom.getTime();
        // The start date is read before the Calendar is moved forward, so the certificate runs
        // from now to ten years from now; reading it afterwards would collapse the window.
        validFrom.add(Calendar.YEAR, 10);

        final Date validityEndDate = validFrom.getTime();

        final z7.c_2 nameStyle = y7.c_2.e;

        // Nombre usado como emisor y como sujeto del certificado
        final y7.c_2 nameCardinalVector = new y7.c_2(nameStyle);

        final A7.f_2 publicKeyInfo = A7.f_2.m(keyPair.getPublic().getEncoded());
        // The serial is the current time in milliseconds, so two stores created in the same
        // millisecond share a serial.
        final BigInteger serial = BigInteger.valueOf(System.currentTimeMillis());

        final h_2 asn1GeneratedTimeValidityBegin = new h_2(validityBeginDate);
        final h_2 asn1GeneratedTimeValidityEnd = new h_2(validityEndDate);

        if (publicKeyInfo == null) {
            throw new IllegalArgumentException("publicKeyInfo must not be null");
        }

        final z_2 taggedVersion = new z_2(true, 0, new G_2(0L));

        final G_2 asn1Integer = new G_2(serial);

        // getEncoded on a JCA private key yields its PKCS#8 encoding. The branches below choose
        // how to rebuild the key by comparing privateKeyInfo.b.a with known algorithm identifiers,
        // and any other identifier throws a RuntimeException.
        final f0_2 privateKeyObject = f0_2.m(keyPair.getPrivate().getEncoded());
        final t7.c_2 privateKeyInfo;

        if ((Object) privateKeyObject instanceof t7.c_2) {
            privateKeyInfo = (t7.c_2) (Object) privateKeyObject;
        } else if (privateKeyObject != null) {
            privateKeyInfo = new t7.c_2(i0_2.w(privateKeyObject));
        } else {
            privateKeyInfo = null;
        }

        i5.a_2 privateKey;

        //CLAVE PRIVADA
        if (privateKeyInfo.b.a.equals(t7.b_2.a)) {
            final f0_2 keyObject = f0_2.m(privateKeyInfo.a.w());
            final t7.d_2 ecPrivateKey;

            if ((Object) keyObject instanceof t7.d_2) {
                ecPrivateKey = (t7.d_2) (Object) keyObject;
            } else if (keyObject != null) {
                ecPrivateKey = new t7.d_2(i0_2.w(keyObject));
            } else {
                ecPrivateKey = null;
            }

            privateKey = new o_2(ecPrivateKey.b);

        } else if (privateKeyInfo.b.a.equals(t7.b_2.l)) {
            final o5.o_2 paramsObject = privateKeyInfo.b.b;
            final t7.a_2 params;

            if (paramsObject instanceof t7.a_2) {
                params = (t7.a_2) paramsObject;
            } else if (paramsObject != null) {
                params = new t7.a_2(i0_2.w(paramsObject));
            } else {
                params = null;
            }

            final G_2 privateNumber = (G_2) f0_2.m(privateKeyInfo.a.w());

            BigInteger h = params.c == null
                    ? null
                    : params.c.y();

            int integer = h == null
                    ? 0
                    : h.intValue();

            final i5.c_2 domainParams = new i5.c_2(
                    params.a.y(),
                    params.b.y(),
                    i5.c_2.a(integer),
                    integer
            );

            privateKey = new i5.d_2(
                    privateNumber.z(),
                    domainParams
            );

        } else if (privateKeyInfo.b.a.equals(r7.b_2.e)) {
            final o5.o_2 paramsObject = privateKeyInfo.b.b;
            final r7.a_2 params;

            if (paramsObject instanceof r7.a_2) {
                params = (r7.a_2) paramsObject;
            } else if (paramsObject != null) {
                params = new r7.a_2(i0_2.w(paramsObject));
            } else {
                params = null;
            }

            final BigInteger bigInteger = ((G_2) f0_2.m(privateKeyInfo.a.w())).z();

            privateKey = new l_2(
                    bigInteger,
                    new k_2(
                            params.a.y(),
                            params.b.y()
                    )
            );
        } else if (privateKeyInfo.b.a.equals(i_2.R)) {
            final G_2 gi;

            gi = (G_2) f0_2.m(
                    privateKeyInfo.a.w()
            );

            if (privateKeyInfo.b.b != null) {
                final f0_2 paramsObject = privateKeyInfo.b.b.c();
                final A7.c_2 ecPublicKeyInfo;

                if ((Object) paramsObject instanceof A7.c_2) {
                    ecPublicKeyInfo = (A7.c_2) (Object) paramsObject;
                } else if (paramsObject != null) {
                    ecPublicKeyInfo = new A7.c_2(i0_2.w(paramsObject));
                } else {
                    ecPublicKeyInfo = null;
                }

                ecPublicKeyInfo.a.y();
                ecPublicKeyInfo.b.y();
                ecPublicKeyInfo.c.y();
            }

            final BigInteger d = gi.z();
            privateKey = new i5.e_2();

        } else if (privateKeyInfo.b.a.equals(i_2.l)) {

            final f0_2 curveParams = new B7.b_2((f0_2) privateKeyInfo.b.b).a;

            final i5.f_2 ecSpec;

            if (curveParams instanceof N_2) //dealing with named curves
            {
                final N_2 curveOid = (N_2) curveParams;
                B7.e_2 ecP = (B7.e_2) U0.a_2.I.get(curveOid);
                B7.d_2 x9Params = ecP == null ? null : ecP.b();

                if (x9Params == null) {
                    ecP = (B7.e_2) B7.a_2.y.get(curveOid);
                    x9Params = ecP == null ? null : ecP.b();

                    if (x9Params == null) {
                        ecP = (B7.e_2) w7.b_2.I.get(curveOid);
                        x9Params = ecP == null ? null : ecP.b();
                    }

                    if (x9Params == null) {
                        ecP = (B7.e_2) x7.a_2.p.get(curveOid);
                        x9Params = ecP == null ? null : ecP.b();
                    }

                    if (x9Params == null) {
                        ecP = (B7.e_2) q5.a_2.b.get(curveOid);
                        x9Params = ecP == null ? null : ecP.b();
                    }

                    if (x9Params == null) {
                        ecP = (B7.e_2) b7.a_2.c.get(curveOid);
                        x9Params = ecP == null ? null : ecP.b();
                    }
                }

                ecSpec = new i5.h_2(
                        x9Params.b,
                        x9Params.m(),
                        x9Params.d,
                        x9Params.e,
                        x9Params.f
                );
            } else {
                final B7.d_2 x9Params;

                if ((Object) curveParams instanceof B7.d_2) {
                    x9Params = (B7.d_2) (Object) curveParams;
                } else if (curveParams != null) {
                    x9Params = new B7.d_2(i0_2.w(curveParams));
                } else {
                    x9Params = null;
                }

                ecSpec = new i5.f_2(
                        x9Params.b,
                        x9Params.m(),
                        x9Params.d,
                        x9Params.e
                );
            }

            final f0_2 keyObject = f0_2.m(privateKeyInfo.a.w());
            final w7.a_2 ecPrivateKey;

            if ((Object) keyObject instanceof w7.a_2) {
                ecPrivateKey = (w7.a_2) (Object) keyObject;
            } else if (keyObject != null) {
                ecPrivateKey = new w7.a_2(i0_2.w(keyObject));
            } else {
                ecPrivateKey = null;
            }

            final BigInteger d = new BigInteger(1, ((T_2) ecPrivateKey.a.v(1)).w());

            privateKey = new i5.i_2(d, ecSpec);
        } else {
            throw new RuntimeException("algorithm identifier in key not recognised");
        }

        // The signature name is mapped to its ASN.1 identifier through c7.b_2.a; a name missing
        // from that table throws before any certificate work starts.
        final String signatureName = s7.f_2.f("SHA224withECDSA");
        final N_2 asn1SignatureAlgorithm = (N_2) c7.b_2.a.get(signatureName);

        if (asn1SignatureAlgorithm == null) {
            throw new IllegalArgumentException("Unknown signature type requested: " + signatureName);
        }

        // Identificador del algoritmo de firma
        final A7.a_2 sigAlgId = c7.b_2.b.contains(asn1SignatureAlgorithm)
                ? new A7.a_2(asn1SignatureAlgorithm)
                : c7.b_2.c.containsKey(signatureName)
                ? new A7.a_2(
                asn1SignatureAlgorithm,
                (o5.o_2) c7.b_2.c.get(
                        signatureName
                )
        )
                : new A7.a_2(
                asn1SignatureAlgorithm,
                s0_2.a
        );

        if (c7.b_2.d.contains(asn1SignatureAlgorithm)) {
            new A7.a_2(t7.b_2.a, s0_2.a);
        }

        if (!sigAlgId.a.equals(t7.b_2.g)) {
            new A7.a_2(
                    (N_2) c7.b_2.e.get(
                            asn1SignatureAlgorithm
                    ),
                    s0_2.a
            );
        }

        // Identificador del algoritmo de resumen
        final A7.a_2 digestAlgId;

        // When the identifier equals t7.b_2.g, the digest identifier comes from the parameters
        // carried in sigAlgId. Otherwise it is looked up in c7.a_2.a by signature identifier and
        // given s0_2.a as parameters.
        if (sigAlgId.a.equals(t7.b_2.g)) {
            final o5.o_2 pssParamsObject = sigAlgId.b;
            final t7.e_2 pssParams;

            if (pssParamsObject instanceof t7.e_2) {
                pssParams = (t7.e_2) pssParamsObject;
            } else if (pssParamsObject != null) {
                pssParams = new t7.e_2(i0_2.w(pssParamsObject));
            } else {
                pssParams = null;
            }

            digestAlgId = pssParams.a;
        } else {
            final N_2 signatureOID2 = (N_2) c7.a_2.a.get(
                    sigAlgId.a
            );

            digestAlgId = new A7.a_2(
                    signatureOID2,
                    s0_2.a
            );
        }

        final c.c_2 signer = s_2.b.a(digestAlgId);

        final l5.b_2 ecdsaSigner = new l5.b_2();
        l5.a_2 signerEngine = new l5.a_2(
            ecdsaSigner,
            signer
        );

        signerEngine.c = true;

        if (!privateKey.a) {
            throw new IllegalArgumentException("Signing Requires Private Key.");
        }

        // Inicializa el firmante con la clave privada
        signer.b();
        // This cast needs privateKey to be an i5.i_2, which only the branch comparing against
        // i_2.l produces; a key from any other branch raises ClassCastException here.
        ecdsaSigner.e = (i5.i_2) privateKey;
        ecdsaSigner.f = new SecureRandom();

        // Bytes written to sOut are fed to signerEngine, so encoding the to-be-signed structure
        // into it is what produces the certificate signature.
        final u_2 sOut = new u_2(signerEngine);
        // Elements are appended as serial, signature algorithm, issuer, validity, subject and
        // public key info. That order follows the X.509 to-be-signed layout, and reordering would
        // make CertificateFactory reject the result.
        final r_2 v = new r_2();
        v.a.addElement(asn1Integer);
        v.a.addElement(sigAlgId);

        // Emisor
        v.a.addElement(nameCardinalVector);

        final r_2 validity = new r_2();
        validity.a.addElement(asn1GeneratedTimeValidityBegin);
        validity.a.addElement(asn1GeneratedTimeValidityEnd);

        final o5.k_2 derValidity = new o5.k_2(validity);
        v.a.addElement(derValidity);

        // Sujeto
        v.a.addElement(nameCardinalVector);

        v.a.addElement(publicKeyInfo);

        A7.g_2 tbsCert = A7.g_2.m(new o5.k_2(v));

        final C7.b_2 zVal;

        try {
            o5.e_2 asv = new o5.e_2(sOut);

            // tbsCert must be fully written and sOut closed before sOut.c() is read, because the
            // signature covers exactly the bytes written. An IOException here becomes an
            // IllegalStateException.
            asv.e(tbsCert);
            sOut.close();

            //Setting Certificate STRUCTURE --> El certificado inicial se almacena en esta estructura
            final A7.b_2 bcvv = C7.a_2.a(
                    tbsCert,
                    sigAlgId,
                    sOut.c()
            );

            zVal = new C7.b_2(bcvv);
        } catch (IOException e) {
            throw new IllegalStateException("cannot produce certificate signature");
        }

        X509Certificate cert;

        try {
            CertificateFactory cf;
            cf = CertificateFactory.getInstance("X.509");

            // The DER bytes are parsed back through CertificateFactory so the keystore receives a
            // standard X509Certificate object.
            byte[] certBytes = zVal.a.i(); // DER object encoded

            cert = (X509Certificate) cf.generateCertificate(
                    new ByteArrayInputStream(certBytes)
            );
        } catch (IOException e) {
            throw new D7.b_2("exception parsing certificate: " + e.getMessage(), e);
        }

        final PrivateKey pKey = keyPair.getPrivate();
        final char[] keystorePassword = PASSWORD;
        final KeyStore keyStore = KeyStore.getInstance("BKS");

        // Loading from null creates an empty store to fill; the file itself is only written at the
        // end.
        keyStore.load(null, keystorePassword);
        keyStore.setCertificateEntry("com.calsara.libc2d", cert);
        // Setting a key entry under the alias just used for the certificate entry replaces it. Its
        // chain carries the same certificate, so getCertificate on this alias still returns it
        // later.
        keyStore.setKeyEntry("com.calsara.libc2d", pKey, password, new Certificate[]{cert});
        CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
        X509Certificate certCliente = null;
        // The second alias gets a certificate decoded from fixed Base64 text. An IOException is
        // only logged, leaving certCliente null, while a CertificateException propagates to the
        // caller.
        try (ByteArrayInputStream inputStream = new ByteArrayInputStream(Base64.decode("MIH6MIGoAgYBdt+zDy4wCgYIKoZIzj0EAwEwEDEOMAwGA1UEAwwFU29uZGEwHhcNMjEwMTA4MDE1MzQyWhcNMzEwMTA4MDE1MzQyWjAQMQ4wDAYDVQQDDAVTb25kYTBOMBAGByqGSM49AgEGBSuBBAAhAzoABKMlxh7xZat19AK1hm8KkCbU0EkWVqWQrUZ1oxvhJwG6jEnO//PVsw6Wodg+/SKv3nE52C5BofHwMAoGCCqGSM49BAMBA0EAMD4CHQCUetViMXmehbr1XJCEOW9AHsHmgOTTPf8XCXHqAh0AhEIPNIr+OKCZHeYHbzZDDYjt9JVU0OzyYPPSwg==",Base64.NO_WRAP))) {
            certCliente = (X509Certificate) certFactory.generateCertificate(inputStream);
            keyStore.setCertificateEntry("com.calsara.libc2d.alternativo", certCliente);
        } catch (IOException e) {
            Log.e("Keystore", "No pude añadir el certificado público alternativo");
        }

        Certificate[] value = {certCliente};

        // A fixed EC private key is decoded and stored under the second alias with the caller's
        // entry password; its chain holds certCliente, which is null if the load above failed.
        PKCS8EncodedKeySpec privateKeySpec = new PKCS8EncodedKeySpec(Base64.decode("MIGBAgEAYCJOQswSRL60BpRJZWvOIRNsNEaukDSUCSFtEqVeRqdLrkK2wWisjad2GEaoLJ+MFHR5rdbkF9OTDvOrrSOEFoC3OmfMCYSsxu5cIzh13MT0sp3QdNmQ2GrGLhSAsTR6fmknQgT7xOdJ//FRml0Wrmk+/VFz9tP19D2SycJk", Base64.NO_WRAP));
        KeyFactory keyFactory = KeyFactory.getInstance("EC");
        PrivateKey clientPrivKey = keyFactory.generatePrivate(privateKeySpec);

        keyStore.setKeyEntry("com.calsara.libc2d.alternativo", clientPrivKey, password, value);
        // With append set to false, the file is overwritten rather than extended.
        try (FileOutputStream fos = new FileOutputStream(file, false)) {
            keyStore.store(fos, keystorePassword);
        }
    }

    public static byte[] signData(String alias, byte[] bufferToSign, char[] password, File file) {

        byte[] signedMessage = null;
        final KeyStore keyStore;
        final Signature signature;

        try {
            // A missing file is turned into an exception so it reaches the shared catch and the
            // method returns null.
            if (!file.exists()) {
                throw new FileNotFoundException();
            }

            final String filePath = file.getAbsolutePath();

            keyStore = KeyStore.getInstance("BKS");
            signature = Signature.getInstance("SHA224withECDSA");
            try (FileInputStream in = new FileInputStream(filePath)) {
                keyStore.load(in, PASSWORD);
            }
            // An absent alias is also routed to the catch as an IOException, giving null.
            if (keyStore.containsAlias(alias)) {
                // The entry password must match the one used in createKeyStore; a mismatch throws
                // UnrecoverableEntryException, which is caught.
                final PrivateKey privateKey = ((KeyStore.PrivateKeyEntry) keyStore.getEntry(alias, new KeyStore.PasswordProtection(password))).getPrivateKey();

                signature.initSign(privateKey);
                signature.update(bufferToSign);
                signedMessage = signature.sign();
            } else {
                throw new IOException("No se encontró el certificado en el almacén");
            }
        } catch (SignatureException | UnrecoverableEntryException | NoSuchAlgorithmException |
                 CertificateException | InvalidKeyException | KeyStoreException | IOException e) {
            // Any failure here happens before signedMessage is assigned, so this returns null.
            Log.e("Keystore", "Se produjo un error mientras se generaba la firma", e);
            return signedMessage;
        }

        try {
            // Verifies the fresh signature with the certificate's public key, and returns null
            // when it doesn't verify. If the check itself throws, the error is logged and the
            // unverified signature is still returned.
            final PublicKey publicKey = keyStore.getCertificate(alias).getPublicKey();

            signature.initVerify(publicKey);
            signature.update(bufferToSign);

            if (!signature.verify(signedMessage)) {
                Log.e("Keystore", "firma no verificada");
                return null;
            }

            return signedMessage;
        } catch (SignatureException | InvalidKeyException | KeyStoreException e) {
            Log.e("Keystore", "Se produjo un error mientras se generaba la firma", e);
        }

        return signedMessage;
    }

    /**
     * Unless reuse is set, every call deletes the store and generates a new key pair, so a key from
     * an earlier call is gone afterwards. Returns the Base64 X.509 encoding of the store's public
     * key, or null on any failure.
     */
    public static String getPublicKeyBase64(File file, char[] password, boolean reuse) {

        try {
            String publicKeyBase64 = null;

            // Creates the folder when the parent directory is missing, so createKeyStore can open
            // its output stream.
            if (file.getParentFile() != null && !file.getParentFile().exists()) {
                if (!file.mkdirs()) {
                    throw new FileNotFoundException("El directorio de certificados no existe y no pudo ser creado");
                }
            }
            // Without reuse, the old file is removed first, and failing to delete it aborts with
            // null rather than signing with stale keys.
            if (file.exists() && !reuse) {
                if (!file.delete()) {
                    throw new IOException("El archivo de certificado existe y no pudo ser eliminado");
                }
            }
            if (!reuse) createKeyStore(file, password);

            try {
                KeyStore keyStore = KeyStore.getInstance("BKS");

                // With reuse and no file, this open fails, the inner catch logs it, and the method
                // returns null.
                try (FileInputStream in = new FileInputStream(file)) {
                    keyStore.load(in, PASSWORD);
                }

                // Reads the fixed alias only. If it is absent, getCertificate returns null, and
                // the NullPointerException that follows is caught by the outer catch, giving null.
                Certificate certificate = keyStore.getCertificate("com.calsara.libc2d");
                PublicKey publicKey = certificate.getPublicKey();


                byte[] publicKeyBytes = publicKey.getEncoded();
                publicKeyBase64 = Base64.encodeToString(publicKeyBytes, Base64.NO_WRAP);
            } catch (IOException | CertificateException | NoSuchAlgorithmException |
                     KeyStoreException e) {
                Log.e("Keystore", "No se pudo obtener la llave pública", e);
            }

            return publicKeyBase64;
        } catch (Exception e) {
            Log.e("Keystore", "Exception: ", e);
            return null;
        }
    }

    /**
     * Returns false when the file can't be opened or loaded with PASSWORD, or when the fixed
     * alias's entry can't be recovered with the given password. processEnrollment uses this before
     * taking the reuse path.
     */
    public static boolean hasKeyEntry(File file, char[] password) {

        try {
            KeyStore keyStore = KeyStore.getInstance("BKS");

            try (FileInputStream in = new FileInputStream(file)) {
                keyStore.load(in, PASSWORD);
            }
            // The returned entry isn't kept; getting here without an exception is what makes the
            // method return true.
            keyStore.getEntry("com.calsara.libc2d", new KeyStore.PasswordProtection(password));

            return true;
        } catch (IOException | CertificateException | NoSuchAlgorithmException |
                 KeyStoreException | UnrecoverableEntryException e) {
            Log.e("Keystore", "No se pudo obtener la llave pública", e);
            return false;
        }
    }
}
