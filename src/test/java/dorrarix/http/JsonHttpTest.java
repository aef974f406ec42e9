/*
 * Exercises the JSON HTTP clients against the stub server: a Google-auth client that attaches an
 * account token to each request, a plain client given Basic credentials, and the failures each one
 * reports. Each request is asynchronous, so the test hands it a Result callback and then blocks on
 * that callback's queue. That queue is the only state shared between the request's thread and the
 * test. Request interceptors added to the underlying DefaultHttpClient record what is actually
 * sent, which lets a test count headers or prove that nothing went out.
 */
package dorrarix.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.util.Base64;

import org.apache.http.Header;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import com.google.android.gms.auth.GoogleAuthException;

import dorrarix.HttpClientRunner;
import dorrarix.appstats.Screens;
import dorrarix.async.AsyncCallback;
import stubserver.StubServer;

/**
 * JSON requests to the cloud-preferences store server: with a Google token per request, with
 * fixed Basic-auth credentials, and their failures.
 */
@RunWith(HttpClientRunner.class)
public class JsonHttpTest {

    /**
     * Every store and pubsub request in this file is built on this base.
     */
    static final String BASE = "https://api.service.example:8080/api/v1/";

    @Test
    public void eachRequestCarriesOneHeaderWithAFreshTokenForTheAccount() throws Exception {
        Application app = Screens.device();
        // Synchronized because the interceptor may run on the client's worker thread while the
        // test reads the list.
        final List<String> authorizations = Collections.synchronizedList(new ArrayList<String>());
        DefaultHttpClient http = new DefaultHttpClient();
        http.addRequestInterceptor((request, context) -> {
            for (Header header : request.getHeaders("Authorization")) {
                // Strips the six-character "Basic " prefix and Base64-decodes the rest into
                // "user:password". Each header is recorded separately, so a request carrying two
                // Authorization headers would add two entries.
                authorizations.add(new String(Base64.decode(header.getValue().substring("Basic ".length()), Base64.DEFAULT)));
            }
        });
        GoogleAuthJsonHttpClient client = new GoogleAuthJsonHttpClient(app, http, "scope", Screens.ACCOUNT);

        Result put = new Result();
        // The body is a list holding one change: clear false, add theme dark, remove nothing, and
        // t set to the current time. The reply's data object holds the resulting settings.
        client.put(BASE + "store/settings?now=" + System.currentTimeMillis(),
                "[{\"clear\":false,\"add\":{\"theme\":\"dark\"},\"remove\":{},\"t\":" + System.currentTimeMillis() + "}]", put);
        assertEquals("dark", put.json().getJSONObject("data").getString("theme"));
        Result get = new Result();
        // A separate get against the same store proves the put was kept, not just echoed back.
        client.get(BASE + "store/settings", get);
        assertEquals("dark", get.json().getJSONObject("data").getString("theme"));

        String expected = "dorrarix.appstats:token-" + Screens.ACCOUNT;
        // Exactly two entries, one per request. The username is the package name and the password
        // is the token for the account, so an extra or missing header fails here.
        assertEquals(List.of(expected, expected), authorizations);
    }

    @Test
    public void postAnswersWithTheServersReplyOnlyOn200() throws Exception {
        Application app = Screens.device();
        // No credentials are set yet, so the first post is refused and the failure message starts
        // with the HTTP status.
        JsonHttpClient client = new JsonHttpClient(new DefaultHttpClient());
        Result refused = new Result();
        client.post(BASE + "pubsub?gcm=device-1", "{}", refused);
        Throwable refusal = refused.failure();
        assertTrue(refusal instanceof HttpClientException);
        assertTrue(refusal.getMessage().startsWith("HTTP 401"));

        // Username is the package name and password is the account's token. The stub server then
        // records the gcm id against that account.
        client.setCredentials(app.getPackageName(), "token-" + Screens.ACCOUNT);
        Result accepted = new Result();
        client.post(BASE + "pubsub?gcm=device-1", "{}", accepted);
        assertEquals("device-1", accepted.json().getString("gcm"));
        assertEquals(Screens.ACCOUNT, StubServer.registrations().get("device-1"));

        // Any status other than 200 fails, not only an authentication refusal.
        StubServer.setFailure(503);
        Result failed = new Result();
        client.post(BASE + "pubsub?gcm=device-1", "{}", failed);
        assertTrue(failed.failure().getMessage().startsWith("HTTP 503"));
    }

    @Test
    public void aReplyThatIsNotAJsonObjectFails() throws Exception {
        Screens.device();
        Result result = new Result();
        // The reply is plain text rather than a JSON object, so parsing it fails and the
        // JSONException reaches onFailure.
        new JsonHttpClient(new DefaultHttpClient()).get("http://updates.example/whitelist.txt", result);
        assertTrue(result.failure() instanceof JSONException);
    }

    @Test
    public void withoutATokenForTheAccountNothingIsSent() throws Exception {
        Application app = Screens.device();
        final List<Object> sent = Collections.synchronizedList(new ArrayList<>());
        DefaultHttpClient http = new DefaultHttpClient();
        http.addRequestInterceptor((request, context) -> sent.add(request));
        Result result = new Result();
        // There is no token for this account, so obtaining one fails with GoogleAuthException
        // before any request is built, and the interceptor sees nothing.
        new GoogleAuthJsonHttpClient(app, http, "scope", "nobody@example.com").get(BASE + "store/settings", result);
        assertTrue(result.failure() instanceof GoogleAuthException);
        assertEquals(0, sent.size());
    }

    @Test
    public void anUnexpectedErrorWhileHandingOverTheTokenReachesTheCaller() throws Exception {
        Application app = Screens.device();
        final IllegalStateException broken = new IllegalStateException("credentials rejected");
        Result result = new Result();
        // Overriding setCredentials shows that the Google-auth client hands its token over through
        // that method. The exception thrown there reaches the callback as the same object
        // (assertSame), not wrapped in another exception.
        new GoogleAuthJsonHttpClient(app, new DefaultHttpClient(), "scope", Screens.ACCOUNT) {
            @Override
            public void setCredentials(String username, String password) {
                throw broken;
            }
        }.get(BASE + "store/settings", result);
        assertSame(broken, result.failure());
    }

    /** A caller's callback: the reply or the failure, waited for. */
    public static class Result implements AsyncCallback<JSONObject> {
        /**
         * Holds either a JSONObject or a Throwable, one per answered request.
         */
        final BlockingQueue<Object> answers = new LinkedBlockingQueue<>();

        @Override
        public void onSuccess(JSONObject result) {
            answers.add(result);
        }

        @Override
        public void onFailure(Throwable caught) {
            answers.add(caught);
        }

        Object answer() throws InterruptedException {
            // Waits at most 20 seconds. A null result means no callback came, which is reported as
            // an AssertionError rather than a hang.
            Object answer = answers.poll(20, TimeUnit.SECONDS);
            if (answer == null) {
                throw new AssertionError("no answer to the request");
            }
            return answer;
        }

        public JSONObject json() throws InterruptedException {
            Object answer = answer();
            if (answer instanceof Throwable) {
                // A failure seen where a reply was expected becomes an AssertionError with the
                // failure as its cause, so the test output shows why.
                throw new AssertionError("the request failed", (Throwable) answer);
            }
            return (JSONObject) answer;
        }

        Throwable failure() throws InterruptedException {
            Object answer = answer();
            // A success seen where a failure was expected puts the reply into the message.
            if (!(answer instanceof Throwable)) {
                throw new AssertionError("the request did not fail: " + answer);
            }
            return (Throwable) answer;
        }
    }
}
