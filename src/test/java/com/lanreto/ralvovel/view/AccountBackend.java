package com.lanreto.ralvovel.view;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.lanreto.ralvovel.TestServer;

import java.util.function.BooleanSupplier;

import stubserver.Server;

/** The stand-in backend for the account screens' tests: a clean session, a signed-in phone, and waiting for answers. */
final class AccountBackend {
    static Server server;

    /** Starts the backend (once per JVM) and forgets any session left by an earlier test. */
    static Server start() throws Exception {
        server = TestServer.start();
        TestServer.signOut();
        return server;
    }

    /** Signs the phone in on the backend and stores its token as VerifyCodeActivity does. */
    static String signIn(String phone) throws Exception {
        return TestServer.signIn(phone);
    }

    /** Runs the main looper until the condition holds (answers of the backend arrive on it), at most 15 s. */
    static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return true;
            Thread.sleep(50);
        }
        return false;
    }
}
