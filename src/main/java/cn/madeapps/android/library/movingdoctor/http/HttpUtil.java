package cn.madeapps.android.library.movingdoctor.http;

import android.content.Context;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpRequest;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.ResponseHandlerInterface;

import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The app's HTTP access. post/get are asynchronous over one loopj client (callbacks on the looper of the
 * thread that made the handler, the main one for the screens); uploadFiles is a blocking multipart POST.
 * When the system property {@code movingdoctor.server} is set (e.g. http://127.0.0.1:7959), every URL's
 * scheme://host:port is replaced by it.
 */
public class HttpUtil {
    public static final String SERVER_PROPERTY = "movingdoctor.server";
    private static final Pattern ORIGIN = Pattern.compile("^[a-zA-Z][a-zA-Z0-9+.-]*://[^/?#]*");
    private static final int TIMEOUT_MS = 20 * 1000;

    /**
     * loopj runs all requests in one shared HttpContext; httpclient 4.5 keeps each request's connection in
     * it, so requests running at once would see each other's. Each request gets a context of its own,
     * backed by the shared one (cookies and the like).
     */
    private static final AsyncHttpClient client = new AsyncHttpClient() {
        @Override
        protected AsyncHttpRequest newAsyncHttpRequest(DefaultHttpClient httpClient, HttpContext httpContext,
                HttpUriRequest uriRequest, String contentType, ResponseHandlerInterface responseHandler,
                Context context) {
            return super.newAsyncHttpRequest(httpClient, new BasicHttpContext(httpContext), uriRequest,
                    contentType, responseHandler, context);
        }
    };

    static {
        client.setTimeout(TIMEOUT_MS);
    }

    public HttpUtil() {
    }

    /** {@code url} with its scheme://host:port replaced by the {@code movingdoctor.server} property, if set. */
    public static String mapUrl(String url) {
        String server = System.getProperty(SERVER_PROPERTY);
        if (url == null || server == null || server.trim().length() == 0) {
            return url;
        }
        server = server.trim();
        while (server.endsWith("/")) {
            server = server.substring(0, server.length() - 1);
        }
        Matcher m = ORIGIN.matcher(url);
        return m.find() ? server + url.substring(m.end()) : url;
    }

    public static void post(String url, RequestParams params, ResponseHandlerInterface responseHandler) {
        client.post(mapUrl(url), params, responseHandler);
    }

    public static void get(String url, RequestParams params, ResponseHandlerInterface responseHandler) {
        client.get(mapUrl(url), params, responseHandler);
    }

    /**
     * Blocking multipart/form-data POST: a text part {@code token} and one part {@code file} per file
     * (image/jpeg). Returns the answer's body.
     */
    public String uploadFiles(String url, File[] files, String token) throws Exception {
        String boundary = "----movingdoctor" + UUID.randomUUID().toString().replace("-", "");
        HttpURLConnection conn = (HttpURLConnection) new URL(mapUrl(url)).openConnection();
        try {
            conn.setConnectTimeout(TIMEOUT_MS);
            conn.setReadTimeout(TIMEOUT_MS);
            conn.setDoOutput(true);
            conn.setDoInput(true);
            conn.setUseCaches(false);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Connection", "close");
            conn.setRequestProperty("Charset", "UTF-8");
            conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);

            DataOutputStream out = new DataOutputStream(conn.getOutputStream());
            if (token != null) {
                out.write(("--" + boundary + "\r\n"
                        + "Content-Disposition: form-data; name=\"token\"\r\n"
                        + "Content-Type: text/plain; charset=UTF-8\r\n\r\n").getBytes("UTF-8"));
                out.write(token.getBytes("UTF-8"));
                out.write("\r\n".getBytes("UTF-8"));
            }
            if (files != null) {
                for (File file : files) {
                    if (file == null) {
                        continue;
                    }
                    out.write(("--" + boundary + "\r\n"
                            + "Content-Disposition: form-data; name=\"file\"; filename=\"" + file.getName() + "\"\r\n"
                            + "Content-Type: image/jpeg\r\n\r\n").getBytes("UTF-8"));
                    InputStream in = new FileInputStream(file);
                    try {
                        copy(in, out);
                    } finally {
                        in.close();
                    }
                    out.write("\r\n".getBytes("UTF-8"));
                }
            }
            out.write(("--" + boundary + "--\r\n").getBytes("UTF-8"));
            out.flush();
            out.close();

            int status = conn.getResponseCode();
            if (status < 200 || status >= 300) {
                throw new IOException("upload to " + url + " answered HTTP " + status);
            }
            InputStream in = conn.getInputStream();
            try {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                copy(in, body);
                return body.toString("UTF-8");
            } finally {
                in.close();
            }
        } finally {
            conn.disconnect();
        }
    }

    private static void copy(InputStream in, java.io.OutputStream out) throws IOException {
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) != -1) {
            out.write(buf, 0, n);
        }
    }
}
