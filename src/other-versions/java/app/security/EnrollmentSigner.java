/*
 * Validates enrollment input, derives a keystore password from payload values, gets the stored or
 * a freshly generated EC public key through KeyStoreManager, signs a UTC timestamp joined with
 * payload values, and wraps the result in a JSON response carrying a result code.
 * processEnrollment is the entry point: after validation it either checks that the existing key
 * entry opens and signs with code 2, or lets signEnrollment rebuild the keys and answers with code
 * 1. Failures come back as responses with codes 6, 7, 8 or 9 rather than exceptions, except a JSON
 * failure while filling the enrollment, which yields an empty object. Creation, lookup and signing
 * must all use the same file path and the same derived password.
 */
package app.security;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public final class EnrollmentSigner {
    private static final String METADIR = "mydir";
    private static final String KEYSTORE_FILE_NAME = "keystore.bks";
    public final KeyStoreManager keyStoreManager = new KeyStoreManager();

    /**
     * Resolves to the app files directory, then mydir, then keystore.bks; every call builds an
     * equal path, so repeated calls within one enrollment reach the same store.
     */
    public static File getKeyStoreFile(Context context) {
        return new File(
                context.getFilesDir(),
                String.format(
                        Locale.getDefault(),
                        "%s%s%s",
                        METADIR,
                        File.separator,
                        KEYSTORE_FILE_NAME
                )
        );
    }

    /**
     * Looks up both the code and the message in ResultCodes for the given number. If a put fails,
     * the error is logged and the partly filled object is still returned, so callers never get
     * null.
     */
    public static JSONObject buildResponse(int code, Object data) {
        JSONObject resp = new JSONObject();

        try {
            resp.put("codResultado", ResultCodes.getCode(code));
            resp.put("msgResultado", ResultCodes.getMessage(code));
            resp.put("data", data);
        } catch (JSONException jsonException) {
            Log.e("f.f", "No fue posible generar respuesta", jsonException);
        }

        return resp;
    }

    /**
     * Reads only getters of the two arguments; a JSONException from any put propagates, and
     * signEnrollment catches it.
     */
    public static JSONObject buildEnrollmentJson(T4.a_2 payload, T4.c_2 data) throws JSONException {
        JSONObject enrollment = new JSONObject();

        if (Integer.MIN_VALUE != payload.e()) { // Si no es por defecto
            enrollment.put("idEnrolamiento", payload.e());
        }

        enrollment.put("codigoOperador", payload.d());
        enrollment.put("codigoApp", payload.c());
        enrollment.put("email", data.b());
        enrollment.put("apellidos", data.a());
        enrollment.put("nombres", data.c());
        enrollment.put("numeroCelular", data.d());
        enrollment.put("rut", data.e());
        enrollment.put("uuid", payload.f());
        return enrollment;
    }

    /**
     * Needs payload.d() and payload.c() above zero, payload.b() non-null, and payload.f() non-null
     * with at most 50 characters; for example d=0 fails even when every other value is set.
     */
    public static boolean isEnrollmentValid(T4.a_2 payload) {
        return payload.d() > 0 && payload.c() > 0 && payload.b() != null && payload.f() != null && payload.f().length() <= 50;
    }

    /**
     * Deterministic: the same four payload values always give the same chars, which lets a later
     * reuse call reopen the key entry written by an earlier one. CR and LF are removed and the
     * ends trimmed, so line breaks in the encoder's output never become part of the password. With
     * d=12, c=3, b="x" and f="u1", the encoded input is "123xu1".
     */
    public static char[] buildSigningPassword(T4.a_2 payload) {
        return PasswordEncoder.encode(
                String.format(
                        Locale.getDefault(),
                        "%s%s%s%s",
                        payload.d(),
                        payload.c(),
                        payload.b(),
                        payload.f()
                )
        ).replace("\n", "").replace("\r", "").trim().toCharArray();
    }

    public final JSONObject signEnrollment(T4.a_2 payload, T4.c_2 data, Context context, int successCode) {
        char[] password = buildSigningPassword(payload);
        // Code 2 is the reuse path: the existing key is kept. Otherwise this call rebuilds the
        // keystore, so the signature below comes from the key generated here.
        String publicKey = keyStoreManager.getPublicKeyBase64(getKeyStoreFile(context), password, successCode == 2);

        if (publicKey == null) {
            return buildResponse(7, "");
        }

        // The 14-digit ddMMyyyyHHmmss string is formatted in UTC, and the same string is both
        // signed and sent as fechaHoraUTCMovil, so the receiver can rebuild the signed text.
        long now = System.currentTimeMillis();
        DateFormat formatter = new SimpleDateFormat("ddMMyyyyHHmmss");
        String utcMobileDate;

        formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
        utcMobileDate = formatter.format(new Date(now));

        // No separators: with d=12, c=3 and f="u1", the text is the 14 timestamp digits followed
        // by "123u1".
        String signableText = String.format(
                Locale.getDefault(),
                "%s%s%s%s",
                utcMobileDate,
                payload.d(),
                payload.c(),
                payload.f()
        );

        // The entry password is the one the store was written or checked with; null means loading,
        // signing or self-verification failed.
        String sign = keyStoreManager.signBase64(
                signableText,
                password,
                getKeyStoreFile(context)
        );

        if (sign == null) {
            return buildResponse(8, "");
        }

        try {
            JSONObject enrollment = buildEnrollmentJson(payload, data);

            enrollment.put("publicKey", publicKey);
            enrollment.put("fechaHoraUTCMovil", utcMobileDate);
            enrollment.put("firma", sign);
            return buildResponse(successCode, enrollment);
        } catch (JSONException jsonException) {
            Log.e("f.f", "No fue posible generar respuesta", jsonException);
            // Unlike the other failure paths, this returns an object without any result code.
            return new JSONObject();
        }
    }

    public final JSONObject processEnrollment(T4.a_2 payload, T4.c_2 data, Context context, boolean reuseKeys) {
        // After the payload checks, data.b() (email), data.c() (nombres) and data.a() (apellidos)
        // may have at most 50 characters, and data.e() (rut) and data.d() (numeroCelular) at most
        // 20. Any null or overlong field gives code 6 before the keystore file is touched.
        if (!isEnrollmentValid(payload) || data.b() == null || data.b().length() > 50 || data.e() == null || data.e().length() > 20 || data.c() == null || data.c().length() > 50 || data.a() == null || data.a().length() > 50 || data.d() == null || data.d().length() > 20) {
            return buildResponse(6, "");
        }

        if (reuseKeys) {
            // Reuse requires a store that loads and whose entry opens with the derived password;
            // otherwise it returns code 9 and makes no new keys.
            if (!keyStoreManager.hasKeyEntry(getKeyStoreFile(context), buildSigningPassword(payload))) {
                return buildResponse(9, "");
            }

            return signEnrollment(payload, data, context, 2);
        }

        return signEnrollment(payload, data, context, 1);
    }
}
