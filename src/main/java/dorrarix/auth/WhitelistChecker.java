/*
 * Decides whether any Google account on the device appears in a remote list of email addresses,
 * and caches the answer as a boolean in a named data store. checkForUpdate fetches the list over
 * HTTP on a new thread, decrypts the body with the configured seed, splits it into lines and
 * compares them against the device accounts. Fetches are throttled in memory by mLastChecked,
 * which is set only after a 200 response, so a failed attempt can be repeated on the next call.
 * The listener is called on the background thread, not on the caller's thread.
 */
package dorrarix.auth;

import android.annotation.SuppressLint;
import android.content.Context;

import dorrarix.util.ExceptionLogger;
import dorrarix.util.L;
import dorrarix.util.SharedPrefDataStore;
import dorrarix.util.SimpleCrypto;
import dorrarix.util.Util;

import java.util.Date;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;

public class WhitelistChecker {
  /**
   * Milliseconds, used for both the connect timeout and the socket read timeout.
   */
  public static final int TIMEOUT = 12000;

  public interface WhitelistListener {
    public abstract void onSuccess(boolean isWhitelisted, boolean changed);

    public abstract void onError();
  }

  /**
   * Epoch milliseconds of the last successful fetch; it starts at zero, so the first call fetches,
   * and it lasts only as long as this object.
   */
  protected long mLastChecked;
  protected int mMinutesBetweenChecks;
  protected String mSeed;
  protected String mWhitelistUrl;
  protected String mDataStoreName;
  protected HttpClient mClient;


  public WhitelistChecker(Context ctx, String dataStoreName, String whitelistUrl, String seed,
      int minutesBetweenChecks) {
    mDataStoreName = dataStoreName;
    mWhitelistUrl = whitelistUrl;
    mSeed = seed;
    mMinutesBetweenChecks = minutesBetweenChecks;

    HttpParams parameters = new BasicHttpParams();
    HttpProtocolParams.setVersion(parameters, HttpVersion.HTTP_1_1);
    HttpProtocolParams.setContentCharset(parameters, HTTP.ISO_8859_1);
    HttpProtocolParams.setUseExpectContinue(parameters, false);
    HttpConnectionParams.setTcpNoDelay(parameters, true);
    HttpConnectionParams.setSocketBufferSize(parameters, 8192);
    HttpConnectionParams.setConnectionTimeout(parameters, TIMEOUT);
    HttpConnectionParams.setSoTimeout(parameters, TIMEOUT);

    SchemeRegistry schReg = new SchemeRegistry();
    schReg.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
    // The thread-safe manager lets one client be shared by the threads that successive checks
    // start.
    ClientConnectionManager tsccm = new ThreadSafeClientConnManager(parameters, schReg);

    mClient = new DefaultHttpClient(tsccm, parameters);
  }

  @SuppressLint("NewApi")
  public void checkForUpdate(final Context appCtx, final WhitelistListener listener) {
    L.d();

    final long now = new Date().getTime();
    // Example: with 15 minutes between checks the window is 900000 ms, so a call within 15 minutes
    // of the last successful fetch does nothing and the listener is not called.
    if (mLastChecked + (mMinutesBetweenChecks * 60000) > now) {
      L.d("skipping");
    } else {
      final SharedPrefDataStore dataStore = getDataStore(appCtx);
      new Thread() {
        @Override
        public void run() {
          try {
            HttpGet get = new HttpGet(mWhitelistUrl);
            HttpResponse response = mClient.execute(get);
            int statusCode = response.getStatusLine().getStatusCode();

            if (statusCode == HttpStatus.SC_OK) {
              L.d("got 200 from server");
              mLastChecked = now;
              String responseStr = Util.getHttpResponseBody(response);
              L.d("Got response - responseStr: %s", responseStr);
              SimpleCrypto simpleCrypto = new SimpleCrypto();
              String decrypted = simpleCrypto.decrypt(mSeed, responseStr);
              // Lines may end in either LF or CRLF.
              String[] emails = decrypted.split("\\r?\\n");

              boolean isWhitelisted = isWhitelisted(appCtx, emails);
              // The previously stored value is read before the new one is written, which is what
              // lets changed report a flip.
              boolean oldIsWhitelisted = isWhitelisted(appCtx);
              dataStore.putBoolean("whitelisted", isWhitelisted);

              if (isWhitelisted) {
                L.d("user is whitelisted");
              } else {
                L.d("user is NOT whitelisted");
              }

              if (listener != null) {
                listener.onSuccess(isWhitelisted, oldIsWhitelisted != isWhitelisted);
              }
            } else {
              L.e("error - statusCode: %s", statusCode);
              // The request is aborted here because its body is never read.
              get.abort();
              if (listener != null) {
                listener.onError();
              }
            }
          } catch (Exception ex) {
            // Network, decryption and parsing failures all end here and report onError, leaving
            // mLastChecked unchanged.
            L.e("error");
            ExceptionLogger.log(ex);
            if (listener != null) {
              listener.onError();
            }
          }
        }
      }.start();
    }
  }

  public boolean isWhitelisted(Context ctx) {
    return getDataStore(ctx).getBoolean("whitelisted", false);
  }

  protected boolean isWhitelisted(Context context, String[] whitelist) {

    boolean isWhitelisted = false;
    List<String> accounts = GoogleAccountManager.getAccounts(context);

    // An empty list or a device with no accounts yields false rather than an error.
    if (whitelist == null || whitelist.length == 0 || accounts == null || accounts.size() == 0) {
      L.e("whitelist or accounts is null");
    } else {
      for (String accountName : accounts) {
        if (accountName != null) {
          for (String white : whitelist) {
            // All whitespace is stripped from each entry before the case-insensitive comparison.
            white = white.replaceAll("\\s", "");
            if (accountName.equalsIgnoreCase(white)) {
              L.i("whitelistedEmail: %s", white);
              isWhitelisted = true;
              break;
            }
          }
        }
        if (isWhitelisted) {
          break;
        }
      }
      if (!isWhitelisted) {
        L.d("could not find white listed account");
      }
    }
    return isWhitelisted;
  }

  /**
   * A new store object is built on each call, over the name passed to the constructor.
   */
  protected SharedPrefDataStore getDataStore(Context ctx) {
    return new SharedPrefDataStore(ctx, mDataStoreName);
  }
}
