/*
 * Lazily obtains and caches an OAuth access token in one process-wide instance, using the client
 * id and secret held in package-visible fields. getAccessToken returns null until both credentials
 * are non-empty. When no token is cached, fetchToken builds a client-credentials URL and posts it
 * through a client configured with TLS, an optional proxy and timeouts; parseToken then stores the
 * access_token field from a 200 response. Public methods are synchronized on the instance, so
 * concurrent callers share one fetch and one cached value, and clearAccessToken makes the next
 * call fetch again.
 */
package com.baidu.voicerecognition.android;

import android.content.Context;
import android.text.TextUtils;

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
import javax.net.ssl.SSLSocket;

import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnRoutePNames;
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
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class AccessTokenManager {

    private static AccessTokenManager instance;
    private String accessToken;
    private Context context;

    String clientId;
    String clientSecret;

    /**
     * Synchronized on the class so that two first callers cannot create two instances; later calls
     * return the first instance and ignore their context argument.
     */
    public synchronized static AccessTokenManager getInstance(Context context) {
        if (instance == null) {
            instance = new AccessTokenManager(context);
        }
        return instance;
    }

	private AccessTokenManager(Context context) {
        // Keeps the application context rather than the caller's, so a short-lived Activity passed
        // in is not held by the singleton.
        this.context = context.getApplicationContext();
    }

    /**
     * When nothing is cached, this blocks the calling thread for the network fetch. If the fetch
     * fails or the response lacks access_token, the field stays empty and null is returned, so the
     * next call tries again.
     */
    public synchronized String getAccessToken() {
        if (TextUtils.isEmpty(clientId) || TextUtils.isEmpty(clientSecret))
            return null;
        if (TextUtils.isEmpty(accessToken))
            fetchToken(clientId, clientSecret);
        return accessToken;

    }

    /**
     * Only empties the cache; the next getAccessToken call makes a new request with the same
     * credentials.
     */
    public synchronized void clearAccessToken() {
        accessToken = null;
    }

    /**
     * A non-200 status, a protocol error or an I/O error leaves accessToken unchanged. The
     * connection manager is shut down in every case because each call builds its own client.
     */
    private void fetchToken(String clientId, String clientSecret) {
        HttpClient httpClient = createHttpClient();
        String url = buildTokenUrl(clientId, clientSecret);
        HttpPost apiRequest = new HttpPost(url);

        try {
            HttpResponse response = httpClient.execute(apiRequest);
            String responseString = EntityUtils.toString(response.getEntity());
            if (response.getStatusLine().getStatusCode() == 200) {

                parseToken(responseString);
            }
        } catch (ClientProtocolException e) {
        } catch (IOException e) {
        } finally {
            httpClient.getConnectionManager().shutdown();
        }
    }

    /**
     * Only access_token is stored. Malformed JSON is ignored and leaves the previous value in
     * place.
     */
    private void parseToken(String responseString) {
        try {
            JSONObject json = new JSONObject(responseString);
            if (json.has("access_token"))
                accessToken = json.getString("access_token");
            if (json.has("expires_in"))
                json.getInt("expires_in");
        } catch (JSONException e) {
        }
    }

    /**
     * The credentials travel form-encoded as UTF-8 in the query string of the POST; for example, a
     * client id of "a b" becomes client_id=a+b.
     */
    private String buildTokenUrl(String clientId, String clientSecret) {
        List<NameValuePair> params = new LinkedList<NameValuePair>();
        params.add(new BasicNameValuePair("grant_type", "client_credentials"));
        params.add(new BasicNameValuePair("client_id", clientId));
        params.add(new BasicNameValuePair("client_secret", clientSecret));
        String paramString = URLEncodedUtils.format(params, "utf-8");

        String tokenAPI = "https://openapi.baidu.com/oauth/2.0/token";
        StringBuilder sb = new StringBuilder(tokenAPI);
        sb.append("?");
        sb.append(paramString);
        return sb.toString();
    }

    /**
     * Any exception while building the TLS factory or the parameters falls back to a default
     * client with no proxy, no custom TLS factory and no timeouts. This includes a non-numeric
     * proxy port rejected by Integer.valueOf.
     */
    private HttpClient createHttpClient() {

        try {
            KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
            // Loading with null parameters creates an empty key store, which is then handed to the
            // superclass constructor.
            trustStore.load(null, null);

            TlsSocketFactory sf = new TlsSocketFactory(trustStore);
            sf.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);

            HttpParams params = new BasicHttpParams();
            ConnectManager connectManager = new ConnectManager(context);
            String proxy = connectManager.getProxy();
            String port = connectManager.getProxyPort();

            // A proxy is used only when a non-empty host is reported; the port string is then
            // parsed as a decimal integer.
            if (!TextUtils.isEmpty(proxy)) {
                HttpHost proxyHost = new HttpHost(proxy, Integer.valueOf(port));
                params.setParameter(ConnRoutePNames.DEFAULT_PROXY, proxyHost);
            }

            HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
            HttpProtocolParams.setContentCharset(params, HTTP.UTF_8);
            HttpConnectionParams.setConnectionTimeout(params, 30000); // 30s
            HttpConnectionParams.setSoTimeout(params, 30000); // 30s

            // Plain http uses port 80; https goes through the TLS factory on port 443.
            SchemeRegistry schReg = new SchemeRegistry();
            schReg.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
            schReg.register(new Scheme("https", sf, 443));

            // The thread-safe connection manager allows the client to be used from several
            // threads, although each fetch creates and shuts down its own.
            ClientConnectionManager conManager = new ThreadSafeClientConnManager(params, schReg);

            return new DefaultHttpClient(conManager, params);
        } catch (Exception e) {
            return new DefaultHttpClient();
        }
    }

    /**
     * Creates TLS sockets from its own SSLContext instead of the superclass's, while keeping the
     * hostname verifier set on the superclass.
     */
    private class TlsSocketFactory extends SSLSocketFactory {

        SSLContext sslContext = SSLContext.getInstance("TLS");

        public TlsSocketFactory(KeyStore truststore) throws NoSuchAlgorithmException,
                KeyManagementException, KeyStoreException, UnrecoverableKeyException {
            super(truststore);

            // Server certificates are checked with the platform's default trust managers
            sslContext.init(null, null, null);
        }

        @Override
        public Socket createSocket(Socket socket, String host, int port, boolean autoClose)
                throws IOException, UnknownHostException {
            SSLSocket sslSocket = (SSLSocket) sslContext.getSocketFactory()
                    .createSocket(socket, host, port, autoClose);
            // Layered sockets (through a proxy) are not verified by connectSocket
            getHostnameVerifier().verify(host, sslSocket);
            return sslSocket;
        }

        @Override
        public Socket createSocket() throws IOException {
            // Returns an unconnected socket for direct connections; the hostname check for these
            // is left to the superclass's connectSocket.
            return sslContext.getSocketFactory().createSocket();
        }
    }
}
