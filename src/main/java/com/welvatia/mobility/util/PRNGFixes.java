/*
 * apply() runs two independent steps: a reflective seeding of the platform OpenSSL generator,
 * whose failure is only logged, and the insertion of UrandomProvider at position 1 for SHA1PRNG. A
 * repeated call finds its own provider first and adds nothing. UrandomSecureRandom opens
 * /dev/urandom anew for every seed and every read.
 */
package com.welvatia.mobility.util;

import android.os.Build;
import android.os.Process;
import android.util.Log;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.Provider;
import java.security.SecureRandomSpi;
import java.security.Security;

/**
 * On API 16 to 18 the platform's SecureRandom may be badly seeded. apply() seeds OpenSSL's
 * generator and puts one that reads /dev/urandom first among the SecureRandom providers. Other
 * API levels are left as they are.
 */
public final class PRNGFixes {

    private static final String TAG = PRNGFixes.class.getSimpleName();
    private static final File URANDOM = new File("/dev/urandom");

    private PRNGFixes() {
    }

    public static synchronized void apply() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN
                || Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2) {
            return;
        }
        try {
            Class<?> nativeCrypto = Class.forName("org.apache.harmony.xnet.provider.jsse.NativeCrypto");
            // The seed joins wall-clock time, a nanosecond counter, the process id and the build
            // fingerprint, encoded as UTF-8 bytes.
            byte[] seed = (System.currentTimeMillis() + "/" + System.nanoTime() + "/" + Process.myPid() + "/" + Build.FINGERPRINT).getBytes("UTF-8");
            nativeCrypto.getMethod("RAND_seed", byte[].class).invoke(null, (Object) seed);
            // Then has OpenSSL mix in up to 1024 bytes read from /dev/urandom.
            nativeCrypto.getMethod("RAND_load_file", String.class, long.class).invoke(null, URANDOM.getPath(), 1024L);
        } catch (Exception e) {
            Log.e(TAG, "Failed to seed the OpenSSL PRNG", e);
        }
        Provider[] providers = Security.getProviders("SecureRandom.SHA1PRNG");
        // Inserts only when the first SHA1PRNG provider is not already this one; a null or empty
        // result also leads to insertion.
        if (providers == null || providers.length == 0 || !(providers[0] instanceof UrandomProvider)) {
            Security.insertProviderAt(new UrandomProvider(), 1);
        }
    }

    private static class UrandomProvider extends Provider {
        UrandomProvider() {
            super("UrandomPRNG", 1.0, "SecureRandom reading /dev/urandom");
            put("SecureRandom.SHA1PRNG", UrandomSecureRandom.class.getName());
        }
    }

    public static class UrandomSecureRandom extends SecureRandomSpi {
        @Override
        protected void engineSetSeed(byte[] seed) {
            // Writing to /dev/urandom mixes the caller's seed into the kernel pool; a failed write
            // is logged and ignored.
            try (FileOutputStream out = new FileOutputStream(URANDOM)) {
                out.write(seed);
            } catch (IOException e) {
                Log.w(TAG, "Failed to mix the seed into /dev/urandom", e);
            }
        }

        @Override
        protected void engineNextBytes(byte[] bytes) {
            // readFully either fills the whole array or throws. Any IOException becomes an
            // unchecked SecurityException because engineNextBytes cannot declare checked
            // exceptions.
            try (DataInputStream in = new DataInputStream(new FileInputStream(URANDOM))) {
                in.readFully(bytes);
            } catch (IOException e) {
                throw new SecurityException("Failed to read /dev/urandom", e);
            }
        }

        @Override
        protected byte[] engineGenerateSeed(int numBytes) {
            byte[] seed = new byte[numBytes];
            engineNextBytes(seed);
            return seed;
        }
    }
}
