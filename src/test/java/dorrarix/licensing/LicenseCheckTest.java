/*
 * Tests the pro-key licence checker under Robolectric. The installed pro-key package's signature
 * is matched against two allowed signature hashes, and a licence check's refusal is delivered to
 * the caller's callback. Packages exist only once installProKey adds them to the shadow package
 * manager, so each test starts with no pro key installed.
 */
package dorrarix.licensing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;

import com.google.android.vending.licensing.LicenseCheckerCallback;
import com.google.android.vending.licensing.Policy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The licence check of the pro-key package: the signature check of the installed key, and the
 * licence server's answer, which is always a refusal, reaching the caller's callback.
 */
@RunWith(RobolectricTestRunner.class)
public class LicenseCheckTest {

    static final String PRO_KEY = "dorrarix.appstats.prokey";
    static final String SERVICE_ACTION = "dorrarix.appstats.prokey.CHECK_LICENSE";
    /**
     * The tests pass the hashCode values of these two signatures as the allowed pair.
     */
    static final Signature RELEASE = new Signature("308201a1a003020102");
    static final Signature DEV = new Signature("3082019fa003020102");

    @Test
    public void theLicenceServerRefusesEvenAGenuineKeyAndTheCallerHearsIt() {
        Application app = RuntimeEnvironment.getApplication();
        installProKey(app, RELEASE);
        DorrarixLicenseChecker checker = new DorrarixLicenseChecker(app, PRO_KEY, SERVICE_ACTION);
        // The installed key is signed with RELEASE, which matches the first allowed hash.
        assertTrue(checker.hasValidApk(RELEASE.hashCode(), DEV.hashCode()));

        final List<Integer> refusals = new ArrayList<>();
        // Only dontAllow is overridden, so a refusal is the only outcome this callback records.
        checker.doLicenseCheck("MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEA", "device-1",
                new LicenseCheckerCallback() {
                    @Override
                    public void dontAllow(int reason) {
                        refusals.add(reason);
                    }
                });
        // No looper is idled before the assertion, so the refusal must already have been delivered
        // by the time this returns.
        checker.onDestroy();

        // Exactly one refusal, and its reason is NOT_LICENSED.
        assertEquals(Arrays.asList(Policy.NOT_LICENSED), refusals);
    }

    @Test
    public void onlyAnInstalledKeySignedWithTheReleaseOrDevSignatureIsValid() {
        Application app = RuntimeEnvironment.getApplication();
        DorrarixLicenseChecker checker = new DorrarixLicenseChecker(app, PRO_KEY, SERVICE_ACTION);
        // Nothing is installed under the pro-key name yet, so the check fails.
        assertFalse(checker.hasValidApk(RELEASE.hashCode(), DEV.hashCode()));

        installProKey(app, DEV);
        assertTrue(checker.hasValidApk(RELEASE.hashCode(), DEV.hashCode()));
        // With RELEASE passed twice as the allowed pair, the DEV-signed key is rejected. This
        // shows the match uses the hashes passed in, not fixed ones.
        assertFalse(checker.hasValidApk(RELEASE.hashCode(), RELEASE.hashCode()));
    }

    /**
     * Installs a package under the pro-key name with one signature, for the checker to find
     * through the package manager.
     */
    private static void installProKey(Application app, Signature signature) {
        PackageInfo info = new PackageInfo();
        info.packageName = PRO_KEY;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = PRO_KEY;
        info.signatures = new Signature[] {signature};
        shadowOf(app.getPackageManager()).installPackage(info);
    }
}
