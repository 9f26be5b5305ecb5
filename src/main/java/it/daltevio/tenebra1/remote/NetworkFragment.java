/*
 * Runs HTTPS POST requests on a background AsyncTask inside a headless, retained fragment. It
 * reports progress, the response body or an error text to the host activity through
 * NetworkCallback. The host obtains the fragment with getInstance and calls startRequest with a
 * URL and a JSON body. onAttach and onDetach swap the listener as the activity comes and goes, and
 * every callback checks it for null, so results arriving while detached are dropped. post picks an
 * SSL socket factory by Android version before writing the body.
 */
package it.daltevio.tenebra1.remote;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;

import it.daltevio.tenebra1.app.AppState;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * Implementation of a headless fragment that runs an AsyncTask to fetch data from the network.
 */
public class NetworkFragment extends Fragment {

    private NetworkCallback listener;
    private RequestTask task;

    /**
     * Return the NetworkFragment registered with the given fragment manager, adding a new one
     * if none exists yet. The fragment retains its instance, so a running request is not
     * interrupted by a configuration change and is not restarted.
     *
     * @param fragmentManager reference to a fragment manager
     * @return instance of this NetworkFragment
     */
    public static NetworkFragment getInstance(FragmentManager fragmentManager) {

        final String tag = "NetworkFragment";
        NetworkFragment fragment;

        // The fixed tag finds the retained fragment that survived an activity recreation, so its
        // running task carries over.
        fragment = (NetworkFragment) fragmentManager.findFragmentByTag(tag);
        if (fragment == null) { // If currently not being used, create new retained NetworkFragment
            fragment = new NetworkFragment();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.add(fragment, tag);
            // commit schedules the add rather than running it at once, so the listener is set only
            // later, when onAttach runs.
            transaction.commit();
        }

        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host context must implement NetworkCallback, or this cast throws ClassCastException.
        this.listener = (NetworkCallback) context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps the fragment and its running task across configuration
        // changes, so onDestroy runs only when the fragment is really removed.
        this.setRetainInstance(true);
    }

    @Override
    public void onDestroy() {
        this.cancelTask();
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        this.listener = null;
    }

    public void cancelTask() {
        if (task != null) {
            // A cancelled task gets onCancelled instead of onPostExecute, and onCancelled is
            // empty, so neither onResponse nor onFinished follows.
            task.cancel(true);
            task = null;
        }
    }

    public void startRequest(String url, String json) {
        cancelTask();
        // A fresh AsyncTask is needed for each request because an instance can be executed only
        // once; doInBackground expects the argument order url, json.
        task = new RequestTask();
        task.execute(url, json);
    }


    private class RequestTask extends AsyncTask<String, Integer, RequestTask.RequestResult> {

        class RequestResult {

            public String body;
            public Exception error;

            public RequestResult(String body) {
                this.body = body;
            }

            public RequestResult(Exception error) {
                this.error = error;
            }
        }

        /**
         * Post JSON data, return HTTP response data.
         */
        private String post(URL url, String jsonData) throws IOException {

            InputStream inputStream = null;
            HttpsURLConnection urlConnection = null;
            String result = null;
            try {

                urlConnection = (HttpsURLConnection) url.openConnection();
                urlConnection.setReadTimeout(3000); // millis
                urlConnection.setConnectTimeout(3000); // millis
                urlConnection.setRequestMethod("POST");
                urlConnection.setRequestProperty("Content-Type", "application/json");
                urlConnection.setDoInput(true);

                boolean nonStandardLegacyTLS = false;

                try {
                    // API 19 on releases 4.4.3 and 4.4.4 gets TLSv1.2 with the platform's default
                    // trust managers, since init with nulls keeps the defaults. Other API 16 to 19
                    // devices get TLSv1.2 trusting only the bundled certificate. Below API 16 the
                    // connection uses plain TLS with that certificate, and API 20 and above keep
                    // the connection's default factory.
                    if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT) {

                        // Android 4.4.3 and 4.4.4: TLSv1.2 with the default trust managers
                        String relStr = Build.VERSION.RELEASE;
                        if (relStr.equals("4.4.3") || relStr.equals("4.4.4")) {
                            SSLContext context = SSLContext.getInstance("TLSv1.2");
                            context.init(null, null, null);
                            urlConnection.setSSLSocketFactory(new Tls12SocketFactory(context.getSocketFactory()));
                            nonStandardLegacyTLS = true;
                        }
                    }

                    if (!nonStandardLegacyTLS) {

                        // API 16 to 19: TLSv1.2 trusting the bundled certificate
                        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT
                                && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {

                            TrustManagerFactory tmf = createTrustManagerFactory();

                            SSLContext sc = SSLContext.getInstance("TLSv1.2");
                            sc.init(null, tmf.getTrustManagers(), null);
                            urlConnection.setSSLSocketFactory(new Tls12SocketFactory(sc.getSocketFactory()));
                        } else if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN) {
                            // Older versions: standard TLS trusting the bundled certificate
                            TrustManagerFactory tmf = createTrustManagerFactory();
                            SSLContext sc = SSLContext.getInstance("TLS");
                            sc.init(null, tmf.getTrustManagers(), null);
                            urlConnection.setSSLSocketFactory(sc.getSocketFactory());
                        }
                    }
                } catch (Exception ex) {
                    // Any failure while preparing TLS, such as a missing asset or an unsupported
                    // protocol, reaches the host as "EXCEPTION:SECURITY error code: " followed by
                    // the original message.
                    throw new IOException("SECURITY error code: " + ex.getMessage());
                }

                urlConnection.setDoOutput(true);
                // getOutputStream already opens the connection, so the later connect call has no
                // further effect.
                OutputStream os = urlConnection.getOutputStream();
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                writer.write(jsonData);
                writer.flush();
                writer.close();
                os.close();

                urlConnection.connect();

                // This update has a single value, and onProgressUpdate forwards only pairs, so it
                // never reaches the listener.
                publishProgress(0);

                int responseCode = urlConnection.getResponseCode();

                // Any status other than 200 becomes an error without reading the body; e.g. a 500
                // reply reaches the host as "EXCEPTION:HTTP error code: 500".
                if (responseCode != HttpsURLConnection.HTTP_OK)
                    throw new IOException("HTTP error code: " + responseCode);

                inputStream = urlConnection.getInputStream();
                publishProgress(1, 0);

                if (inputStream != null) {
                    result = readResponse(inputStream, 500000);
                    publishProgress(3, 0);
                }

            } finally {

                if (inputStream != null)
                    inputStream.close();

                if (urlConnection != null)
                    urlConnection.disconnect();
            }

            return result;
        }

        private TrustManagerFactory createTrustManagerFactory() throws IOException, KeyStoreException, NoSuchAlgorithmException, CertificateException {

            // Trust store holding only the certificate bundled in the assets
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            Certificate ca;
            InputStream is = AppState.appContext.getAssets().open("security/fratenebraeabissoit.crt");
            InputStream caInput = new BufferedInputStream(is);
            try {
                ca = cf.generateCertificate(caInput);
                System.out.println("ca=" + ((X509Certificate) ca).getSubjectDN());
            } finally {
                caInput.close();
                is.close();
            }

            String keyStoreType = KeyStore.getDefaultType();
            KeyStore keyStore = KeyStore.getInstance(keyStoreType);
            // Loading with nulls creates an empty store, so the bundled certificate becomes the
            // only trust anchor; a server whose chain does not lead to it fails the handshake.
            keyStore.load(null, null);
            keyStore.setCertificateEntry("ca", ca);

            String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(tmfAlgorithm);
            tmf.init(keyStore);

            return tmf;
        }

        /**
         * len counts decoded characters, not bytes. The loop fills one buffer of that size from
         * the start and publishes progress code 2 with the filled percentage before each read, so
         * replies longer than len are cut at len characters.
         */
        private String readResponse(InputStream inputStream, int len) throws IOException {

            String result = null;
            InputStreamReader reader = new InputStreamReader(inputStream, "UTF-8");
            final int bytesToRead = len;
            char[] buffer = new char[bytesToRead];
            int numBytesRead = 0;
            int totBytesRead = 0;

            while (totBytesRead < bytesToRead && numBytesRead != -1) {
                totBytesRead += numBytesRead;
                // Example: with len 500000, after 125000 characters the progress is
                // 125000*100/500000 = 25; the product peaks at 50000000, inside int range.
                int progress = totBytesRead * 100 / bytesToRead;
                publishProgress(2, progress);
                // Reading stops when read returns -1 at end of stream, a value never added to the
                // total, or once the buffer is full.
                numBytesRead = reader.read(
                        buffer,
                        totBytesRead,
                        bytesToRead - totBytesRead);
            }

            if (totBytesRead != -1) {
                totBytesRead = Math.min(totBytesRead, bytesToRead);
                result = new String(buffer, 0, totBytesRead);
            }

            return result;
        }

        /**
         * params:
         * 0) url
         * 1) JSON data
         */
        @Override
        protected RequestResult doInBackground(String... params) {

            RequestResult result = null;

            // A cancelled task or fewer than two params yields null, which onPostExecute ignores,
            // so the host then gets neither onResponse nor onFinished.
            if (!isCancelled() && params != null && params.length > 1) {

                String urlString = params[0]; // the URL to fetch
                String jsonData = params[1];
                try {

                    URL url = new URL(urlString);
                    String respStr = post(url, jsonData);
                    if (respStr == null)
                        throw new IOException("No response received.");
                    result = new RequestResult(respStr);

                } catch (Exception e) {
                    // Every exception, including a malformed URL, is kept in the result instead of
                    // escaping the worker thread.
                    result = new RequestResult(e);
                }
            }

            return result;
        }

        @Override
        protected void onPostExecute(RequestResult result) {

            if (result != null && NetworkFragment.this.listener != null) {

                // Deliver the error message or the response body to the listener.
                if (result.error != null)
                    NetworkFragment.this.listener.onResponse("EXCEPTION:" + result.error.getMessage());
                else if (result.body != null) {
                    NetworkFragment.this.listener.onResponse(result.body);
                }
                NetworkFragment.this.listener.onFinished();
            }
        }

        /*
         * progressCodes (params[0]):
         * 0 - connection initialized
         * 1 - connected
         * 2 - get response
         * 3 - read response
         */
        @Override
        protected void onProgressUpdate(Integer... params) {
            super.onProgressUpdate(params);
            // Only (progress code, percent) pairs are forwarded, e.g. (2, 40) while reading.
            if (params.length >= 2 && NetworkFragment.this.listener != null)
                NetworkFragment.this.listener.onProgress(params[0], params[1]);
        }

        @Override
        protected void onCancelled(RequestResult result) {
        }

        // Before the tasks execution, check for network connection.
        @Override
        protected void onPreExecute() {
            if (NetworkFragment.this.listener != null) {
                NetworkInfo networkInfo = NetworkFragment.this.listener.getNetworkInfo();
                // Only a connected WIFI or mobile network is accepted.
                if (networkInfo == null || !networkInfo.isConnected() ||
                        (networkInfo.getType() != ConnectivityManager.TYPE_WIFI
                        && networkInfo.getType() != ConnectivityManager.TYPE_MOBILE)) {
                    // onResponse(null) tells the host there is no usable WIFI or mobile
                    // connection. The cancel makes the empty onCancelled run instead of
                    // onPostExecute, so no onFinished follows.
                    NetworkFragment.this.listener.onResponse(null);
                    // If no connectivity, cancel task and update Callback with null data.
                    cancel(true);
                }
            }
        }
    }
}
