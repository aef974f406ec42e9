/*
 * Checks that a companion package is installed with an expected signing key, and runs a Play
 * licensing check against it. hasValidApk compares the hash of the package's first signature with
 * two accepted values. doLicenseCheck creates a checker with a strict policy, and onDestroy
 * releases it.
 */
package dorrarix.licensing;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import dorrarix.util.L;

import com.google.android.vending.licensing.LicenseCheckerCallback;
import com.google.android.vending.licensing.ProKeyGoogleLicenseChecker;
import com.google.android.vending.licensing.StrictPolicy;

public class DorrarixLicenseChecker {
	
	private static final byte[] SALT = new byte[] {
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0
    };
	
	protected Context mContext;
	protected String mPrimePackageName;
	protected String mPrimeServiceAction;
	protected ProKeyGoogleLicenseChecker mChecker;
	
	public DorrarixLicenseChecker(Context context, String primePackageName, String primeServiceAction) {
		mContext = context;
		mPrimePackageName = primePackageName;
		mPrimeServiceAction = primeServiceAction;
	}
	
	public boolean hasValidApk(int releaseSignatureHashCode, int devSignatureHashCode) {
		int sigCode = 0;
		try {
			PackageManager packageManager = mContext.getApplicationContext().getPackageManager();
			PackageInfo pkgInfo = packageManager.getPackageInfo(mPrimePackageName, PackageManager.GET_SIGNATURES);
			// Only the first signature is compared, and a missing package returns false before any
			// comparison.
			Signature signature = pkgInfo.signatures[0];
			sigCode = signature.hashCode();
			L.i("signature code - code: %s", sigCode);
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
		
		// Either accepted hash returns true, and any other value returns false.
		if (sigCode == releaseSignatureHashCode) {
			return true;
		} else if (sigCode == devSignatureHashCode) {
			return true;
		} else {
			return false;
		}
	}
	
	public void doLicenseCheck(String base64PublicKey, String deviceId, LicenseCheckerCallback callback) {
		// Each call replaces mChecker, so onDestroy releases only the checker from the latest
		// call.
		mChecker = new ProKeyGoogleLicenseChecker(
            mContext, 
            new StrictPolicy(),
            base64PublicKey,
            mPrimePackageName,
            mPrimeServiceAction);
		mChecker.checkAccess(callback);
	}
	
	public void onDestroy() {
        if (mChecker != null) {
            mChecker.onDestroy();
        }
	}
}
