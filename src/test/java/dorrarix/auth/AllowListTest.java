/*
 * Tests WhitelistChecker against StubServer, which serves an allow-list encrypted with a seed.
 * Every check goes through checkForUpdate and a listener that turns each callback into a string in
 * a queue, so a test can wait with a timeout and compare plain text. The checker's answer persists
 * beyond the object: isWhitelisted and the changed flag depend on earlier checks, even those made
 * by other instances. The last constructor argument is the number of minutes between checks: 0
 * lets every check reach the server, and 60 keeps a second check within a test from asking it
 * again.
 */
package dorrarix.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import dorrarix.HttpClientRunner;
import dorrarix.appstats.Screens;
import stubserver.StubServer;

/**
 * The encrypted allow-list: downloaded, decrypted and matched against the device's Google
 * accounts (Screens.ACCOUNT is on the device).
 */
@RunWith(HttpClientRunner.class)
public class AllowListTest {

    /**
     * The list's address; another path on the same host answers 404.
     */
    static final String URL = "http://updates.example/whitelist.txt";
    /**
     * Used both to encrypt the list on the server and to decrypt it in the checker, unless a test
     * gives the checker another seed.
     */
    static final String SEED = "beta seed";

    @Test
    public void anAccountOnTheListIsWhitelisted() throws Exception {
        Application app = Screens.device();
        // The second entry has surrounding spaces and mixed case; with only these two entries the
        // check is still expected to report whitelisted.
        StubServer.setWhitelist(SEED, "someone@example.com", " User@Example.com ");
        WhitelistChecker checker = new WhitelistChecker(app, "beta", URL, SEED, 60);

        assertEquals("whitelisted=true changed=true", check(checker, app));
        assertTrue(checker.isWhitelisted(app));
    }

    @Test
    public void changedTellsWhetherTheAnswerDiffersFromTheStoredOne() throws Exception {
        Application app = Screens.device();
        StubServer.setWhitelist(SEED, Screens.ACCOUNT);
        // Each check uses a new checker with 0 minutes, so the server is asked every time and the
        // stored answer is all that carries over.
        assertEquals("whitelisted=true changed=true", check(new WhitelistChecker(app, "beta", URL, SEED, 0), app));

        StubServer.setWhitelist(SEED, "someone@example.com");
        assertEquals("whitelisted=false changed=true", check(new WhitelistChecker(app, "beta", URL, SEED, 0), app));
        // The same false answer a second time is reported as unchanged.
        assertEquals("whitelisted=false changed=false", check(new WhitelistChecker(app, "beta", URL, SEED, 0), app));
        assertFalse(new WhitelistChecker(app, "beta", URL, SEED, 0).isWhitelisted(app));
    }

    @Test
    public void withinTheMinutesBetweenChecksTheServerIsNotAsked() throws Exception {
        Application app = Screens.device();
        StubServer.setWhitelist(SEED, Screens.ACCOUNT);
        WhitelistChecker checker = new WhitelistChecker(app, "beta", URL, SEED, 60);
        assertEquals("whitelisted=true changed=true", check(checker, app));

        StubServer.setWhitelist(SEED, "someone@example.com");
        BlockingQueue<String> results = new LinkedBlockingQueue<>();
        checker.checkForUpdate(app, listener(results));
        // Within the 60 minutes nothing is reported, and the stored true answer stands although
        // the server's list no longer has the account.
        assertNull(results.poll(500, TimeUnit.MILLISECONDS));
        assertTrue(checker.isWhitelisted(app));
    }

    @Test
    public void aBadStatusOrAListThatWillNotDecryptIsAnError() throws Exception {
        Application app = Screens.device();
        StubServer.setWhitelist(SEED, Screens.ACCOUNT);
        // A list decrypted with the wrong seed is reported as an error.
        assertEquals("error", check(new WhitelistChecker(app, "beta", URL, "another seed", 0), app));

        StubServer.setFailure(503);
        assertEquals("error", check(new WhitelistChecker(app, "beta", URL, SEED, 0), app));
        // Clears the failure so later requests are answered normally.
        StubServer.setFailure(0);
        // The errors stored no answer, so the device is not whitelisted.
        assertFalse(new WhitelistChecker(app, "beta", URL, SEED, 0).isWhitelisted(app));
    }

    @Test
    public void repeatedErrorRepliesDoNotUseUpTheCheckersConnections() throws Exception {
        Application app = Screens.device();
        // A path the server does not know answers 404 with a body.
        WhitelistChecker checker = new WhitelistChecker(app, "beta", "http://updates.example/missing.txt", SEED, 0);
        BlockingQueue<String> results = new LinkedBlockingQueue<>();
        for (int i = 0; i < 3; i++) {
            checker.checkForUpdate(app, listener(results));
            // A connection still held by an earlier reply makes this wait out the 12 second timeout.
            assertEquals("error", results.poll(8, TimeUnit.SECONDS));
        }
    }

    private static String check(WhitelistChecker checker, Application app) throws InterruptedException {
        BlockingQueue<String> results = new LinkedBlockingQueue<>();
        checker.checkForUpdate(app, listener(results));
        // Waits up to 20 seconds; silence becomes an AssertionError rather than a null result.
        String result = results.poll(20, TimeUnit.SECONDS);
        if (result == null) {
            throw new AssertionError("no answer from the allow-list check");
        }
        return result;
    }

    private static WhitelistChecker.WhitelistListener listener(final BlockingQueue<String> results) {
        return new WhitelistChecker.WhitelistListener() {
            @Override
            public void onSuccess(boolean isWhitelisted, boolean changed) {
                // Both flags go into one string, so a test checks them with a single assert.
                results.add("whitelisted=" + isWhitelisted + " changed=" + changed);
            }

            @Override
            public void onError() {
                results.add("error");
            }
        };
    }
}
