/*
 * Builds URLs for a preferences store service and sends them through the Google-authorized JSON
 * client. Each JSON reply or failure goes to the caller's callback. Store and registration ids are
 * URL-encoded into the path or query.
 */
package dorrarix.cloudprefs.http;

import dorrarix.async.AsyncCallback;
import dorrarix.http.GoogleAuthJsonHttpClient;

import java.net.URLEncoder;

import org.json.JSONObject;

public class CloudPreferencesHttpClient {
  private final GoogleAuthJsonHttpClient innerClient;
  private final String baseUrl;

  public CloudPreferencesHttpClient(GoogleAuthJsonHttpClient innerClient, String baseUrl) {
    this.innerClient = innerClient;
    this.baseUrl = baseUrl.endsWith("/") ? baseUrl : baseUrl + "/";
  }

  public void getStoreContents(String storeId, AsyncCallback<JSONObject> listener) {
    String url = baseUrl + "api/v1/store/" + URLEncoder.encode(storeId);
    innerClient.get(url, listener);
  }

  public void updateStoreContents(String storeId, String data, AsyncCallback<JSONObject> listener) {
    long now = System.currentTimeMillis();

    String url = baseUrl + "api/v1/store/" +
        URLEncoder.encode(storeId) + "?now=" + now;
    innerClient.put(url, data, listener);
  }

  public void addRegistration(String registrationId, AsyncCallback<JSONObject> listener) {
    String url = baseUrl + "api/v1/pubsub?gcm=" + URLEncoder.encode(registrationId);
    innerClient.post(url, "{}", listener);
  }


}
