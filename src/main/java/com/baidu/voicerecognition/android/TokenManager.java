/*
 * Gets an OAuth access token through the client-credentials grant and caches it with a monotonic
 * expiry time. Callers set the client id and secret with setCredentials, then call getToken, which
 * fetches a new token under the instance lock when none is cached or the cached one has expired. A
 * fetch builds a fresh HttpClient with TLS, the system proxy and timeouts, posts to the token URL,
 * parses the JSON body only on status 200, and then shuts the client down. A fetch that fails
 * leaves the previous token and expiry as they were.
 */
package com.baidu.voicerecognition.android;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.baidu.android.common.net.ConnectManager;

import java.io.IOException;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.util.LinkedList;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class TokenManager {
    private static final String TAG = "TokenManager";

    private static TokenManager instance;
    private Context context;

    private String clientId;
    private String clientSecret;

    private String accessToken;
    private long tokenExpiryNanos;

    /**
     * Lazily created under the class lock, so only the first caller's context is kept and later
     * context arguments are ignored.
     */
    public static synchronized TokenManager getInstance(Context context) {
        if (null == instance) {
            instance = new TokenManager(context);
        }
        return instance;
    }

    private TokenManager(Context context) {
        // Hold only the application's context to avoid an activity context leak.
        this.context = context.getApplicationContext();
    }

    /**
     * Direct register the AK/SK.
     * @param clientId baidu speech ak
     * @param clientSecret baidu speech sk
     */
    final void setCredentials(String clientId, String clientSecret) {
        // Drop the cached token if the credentials changed.
        if (!TextUtils.equals(clientId, this.clientId)
                || !TextUtils.equals(clientSecret, this.clientSecret)) {
            // Clearing happens before the new values are stored, so the next getToken always
            // fetches with the new pair.
            clearToken();
        }
        this.clientId = clientId;
        this.clientSecret = clientSecret;
    }

    public String getToken() {
        if (Log.isLoggable(TAG, Log.VERBOSE)) {
            Log.v(
                    TAG,
                    String.format("getToken token is %1$s,%2$s,%3$s",
                            TextUtils.isEmpty(accessToken) ? "null" : "***",
                            TextUtils.isEmpty(clientId), TextUtils.isEmpty(clientSecret)));
        }

        // With either credential null or empty, no request is made and null is returned.
        if (!TextUtils.isEmpty(clientId) && !TextUtils.isEmpty(clientSecret)) {
            synchronized (this) {
                // Lazily fetch a token when none is cached or it has expired.
                if (TextUtils.isEmpty(accessToken) || System.nanoTime() >= tokenExpiryNanos) {
                    // The fetch runs while the lock is held, so concurrent callers wait for it and
                    // then see the fresh token instead of each sending a request.
                    fetchToken(clientId, clientSecret);
                }
            }
            // If the fetch failed, this is whatever was stored before: null after clearToken, or
            // the older token.
            return accessToken;
        }

        return null;
    }

    public void clearToken() {
        this.accessToken = null;
        this.tokenExpiryNanos = 0L;
    }

    private void fetchToken(String clientId, String clientSecret) {
        // A new client is built for each fetch; its connection manager is shut down in the finally
        // block, whether or not the request succeeded.
        HttpClient httpClient = createHttpClient();
        String tokenUrl = buildTokenUrl(clientId, clientSecret);

        HttpPost httpPost = new HttpPost(tokenUrl);
        try {
            HttpResponse response = httpClient.execute(httpPost);

            // The body is read before the status check, which consumes the entity even on error
            // responses.
            String result = EntityUtils.toString(response.getEntity());

            if (Log.isLoggable(TAG, Log.VERBOSE)) {
                Log.v(
                        TAG,
                        String.format("token response code:%1$d",
                                response.getStatusLine().getStatusCode()));
            }

            // On any other status the cached token and expiry stay unchanged.
            if (response.getStatusLine().getStatusCode() == 200) {
                parseTokenResponse(result);
            }
        } catch (ClientProtocolException e) {
            // Network and protocol failures are swallowed; they are logged only when DEBUG logging
            // is enabled for the tag.
            if (Log.isLoggable(TAG, Log.DEBUG)) {
                Log.d(TAG, e.toString(), e);
            }
        } catch (IOException e) {
            if (Log.isLoggable(TAG, Log.DEBUG)) {
                Log.d(TAG, e.toString(), e);
            }
        } finally {
            httpClient.getConnectionManager().shutdown();
        }
    }

    private void parseTokenResponse(String result) {
        JSONObject json;
        try {
            json = new JSONObject(result);

            // Each field is applied only if present, so a body without expires_in keeps the
            // previous expiry.
            if (json.has("access_token")) {
                accessToken = json.getString("access_token");
            }
            // expires_in is reported in seconds.
            if (json.has("expires_in")) {
                int expiresIn = json.getInt("expires_in");
                // Guard against an expires value too long and overflow.
                expiresIn = (int) Math.min(expiresIn, 1L * 24 * 3600);
                // The long literal makes the multiply 64-bit. Example: expires_in of 2592000 is
                // capped to 86400, giving an expiry 86400000000000 ns after now.
                tokenExpiryNanos = System.nanoTime() + expiresIn * 1000000000L;
            }

        } catch (JSONException e) {
            // Ignore a malformed response.
        }
    }

    // Client Credentials Grant
    // https://openapi.baidu.com/oauth/2.0/token?grant_type=client_credentials&client_id=xxx&client_secret=c
    private String buildTokenUrl(String clientId, String clientSecret) {
        // Parameters keep insertion order and are form-encoded as UTF-8, so a space in a value
        // becomes '+'.
        List<NameValuePair> pairs = new LinkedList<NameValuePair>();
        pairs.add(new BasicNameValuePair("grant_type", "client_credentials"));
        pairs.add(new BasicNameValuePair("client_id", clientId));
        pairs.add(new BasicNameValuePair("client_secret", clientSecret));

        String charset = "utf-8";
        String params = URLEncodedUtils.format(pairs, charset);
        String tokenUrl =
                "https://" + "openapi.baidu.com" + "/oauth/2.0/token?" + params;
        return tokenUrl;
    }

    private HttpClient createHttpClient() {
        try {
            // A KeyStore must be loaded before use; loading with null creates an empty store for
            // the superclass constructor.
            final KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
            trustStore.load(null, null);
            final SSLSocketFactory sf = new TlsSocketFactory(trustStore);
            // Verify host names strictly.
            sf.setHostnameVerifier(SSLSocketFactory.STRICT_HOSTNAME_VERIFIER);

            HttpParams params = new BasicHttpParams();

            // Attach the system proxy, if one is configured.
            ConnectManager connectManager = new ConnectManager(context);
            final String proxy = connectManager.getProxy();
            final String proxyPort = connectManager.getProxyPort();
            if (!TextUtils.isEmpty(proxy)) {
                // A non-numeric proxy port throws here; the catch below then returns a default
                // client without the proxy.
                HttpHost host = new HttpHost(proxy, Integer.valueOf(proxyPort));
                params.setParameter("http.route.default-proxy", host);
            }

            HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
            HttpProtocolParams.setContentCharset(params, "UTF-8");

            // Both the connect and the read timeout are 30 seconds.
            HttpConnectionParams.setConnectionTimeout(params, 30000);
            HttpConnectionParams.setSoTimeout(params, 30000);

            // Register the HTTP scheme.
            SchemeRegistry registry = new SchemeRegistry();
            registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
            // Register the HTTPS scheme with the custom socket factory.
            registry.register(new Scheme("https", sf, 443));

            // Create a manager for multi-threaded (thread-safe) HTTP connections.
            ThreadSafeClientConnManager connectionManager = new ThreadSafeClientConnManager(params, registry);

            return new DefaultHttpClient(connectionManager, params);
        } catch (Exception e) {
            // Any failure while configuring falls back to a client with library defaults: no
            // proxy, none of the timeouts set above and the stock socket factories.
            return new DefaultHttpClient();
        }
    }

    /* -------------------------------------------------------------------------- */
    /* Inner classes */
    /* -------------------------------------------------------------------------- */

    // Socket factory that creates its sockets from its own TLS context.
    private class TlsSocketFactory extends SSLSocketFactory {
        /**
         * Initialised before the constructor body runs; its NoSuchAlgorithmException surfaces
         * through the constructor's throws clause.
         */
        SSLContext sslContext = SSLContext.getInstance("TLS");

        public TlsSocketFactory(KeyStore truststore) throws NoSuchAlgorithmException,
                KeyManagementException, KeyStoreException, UnrecoverableKeyException {
            super(truststore);

            TrustManagerFactory trustManagerFactory =
                    TrustManagerFactory.getInstance("X509");
            // The platform's default trust store; an uninitialised factory hands out nothing.
            trustManagerFactory.init((KeyStore) null);
            TrustManager[] factoryTrustManagers = trustManagerFactory.getTrustManagers();

            if (factoryTrustManagers.length == 0) {
                factoryTrustManagers = new TrustManager[] {
                    new TrustManager() {
                    }
                };
            }

            // No key managers are given, so no client certificate is offered; the null
            // SecureRandom selects the default one.
            sslContext.init(null, factoryTrustManagers, null);
        }

        @Override
        public Socket createSocket(Socket socket, String host, int port, boolean autoClose)
                throws IOException, UnknownHostException {
            // Layers TLS over an existing socket, such as one already opened through a proxy.
            return sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
        }

        @Override
        public Socket createSocket() throws IOException {
            // Returns an unconnected socket that the connection manager connects afterwards.
            return sslContext.getSocketFactory().createSocket();
        }
    }
}
