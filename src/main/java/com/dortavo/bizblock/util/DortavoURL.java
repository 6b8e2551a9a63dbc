package com.dortavo.bizblock.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * HTTP client of the web service calls. Parameters, headers, an XML body or a file are added
 * first; a set...Request or executeRequest call then opens a new connection and sends the
 * request, and getResponse reads the reply. The same object may send its request again, as after
 * a refused (403) attempt.
 *
 * Parameters are form fields: the query string of a GET, the form-encoded body of a POST or PUT,
 * or fields of the multipart upload. When an XML body is given, it is the body of a POST or PUT
 * and the parameters go to the query string instead.
 */
public class DortavoURL {

    /**
     * The address as given, without a query string; each GET or XML request builds its own query
     * from the parameters.
     */
    private final String address;
    /**
     * Insertion order is kept, so fields are sent in the order they were first added; a replaced
     * value keeps its first position.
     */
    private final Map<String, String> parameters = new LinkedHashMap<>();
    private final Map<String, String> properties = new LinkedHashMap<>();
    private String xml;
    private File file;
    private int connectTimeout;
    private int readTimeout;

    /**
     * Replaced by every send, so getResponse, getStatusCode and disconnect refer to the latest
     * request only.
     */
    private HttpURLConnection connection;
    private String resultingAddress;
    private int statusCode = -1;
    /** Written by the uploading thread and read by a progress thread. */
    private volatile long currentBytesRead;

    public DortavoURL(String address) {
        this.address = address;
        this.resultingAddress = address;
    }

    /** Adds a form field; a later value for the same name replaces the earlier one. */
    public void addParameter(String name, String value) {
        parameters.put(name, value);
    }

    /** Adds a request header. */
    public void addProperty(String name, String value) {
        properties.put(name, value);
    }

    /** Sets the XML sent as the request body of a POST or PUT. */
    public void addXML(String xml) {
        this.xml = xml;
    }

    /** Sets the file that setUploadRequest sends, as the multipart field "file". */
    public void addFile(File file) {
        this.file = file;
    }

    /** Connect and read timeouts in milliseconds; 0, the default, waits without limit. */
    public void setTimeouts(int connectTimeout, int readTimeout) {
        this.connectTimeout = connectTimeout;
        this.readTimeout = readTimeout;
    }

    /**
     * Parameters go to the query string; any XML or file set on this object is not sent.
     */
    public void setGetRequest() throws IOException {
        open("GET", addressWithQuery());
        connection.connect();
    }

    public void setPostRequest() throws IOException {
        sendBody("POST");
    }

    public void setPutRequest() throws IOException {
        sendBody("PUT");
    }

    /**
     * Sends the file with the parameters as a multipart/form-data POST. The file is streamed in
     * chunks, and getCurrentBytesRead tells how much of it has been sent so far.
     */
    public void setUploadRequest() throws IOException {
        // A random boundary is unlikely to occur inside the file or a field value.
        String boundary = "----DortavoBoundary" + UUID.randomUUID().toString().replace("-", "");
        StringBuilder head = new StringBuilder();
        for (Map.Entry<String, String> parameter : parameters.entrySet()) {
            head.append("--").append(boundary).append("\r\n")
                    .append("Content-Disposition: form-data; name=\"").append(parameter.getKey()).append("\"\r\n\r\n")
                    .append(parameter.getValue()).append("\r\n");
        }
        head.append("--").append(boundary).append("\r\n")
                .append("Content-Disposition: form-data; name=\"file\"; filename=\"").append(file.getName()).append("\"\r\n")
                .append("Content-Type: application/octet-stream\r\n\r\n");
        // The head and tail are encoded up front so their byte counts are known for the fixed
        // length below.
        byte[] headBytes = head.toString().getBytes(StandardCharsets.UTF_8);
        byte[] tailBytes = ("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8);

        open("POST", address);
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        // A fixed length sends the body as it is written, so the progress is that of the network.
        connection.setFixedLengthStreamingMode(headBytes.length + file.length() + tailBytes.length);
        // Reset so a resent upload reports progress from zero.
        currentBytesRead = 0;
        try (OutputStream out = connection.getOutputStream();
                InputStream in = new FileInputStream(file)) {
            out.write(headBytes);
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
                // Counts file bytes only, so progress runs from 0 to file.length(); the head and
                // tail bytes are not included.
                currentBytesRead += read;
            }
            out.write(tailBytes);
        }
    }

    /**
     * Sends the request with the given HTTP method, e.g. "PUT" or "POST"; GET sends no body.
     */
    public void executeRequest(String method) throws IOException {
        if ("GET".equalsIgnoreCase(method)) {
            setGetRequest();
        } else {
            // Every method other than GET, compared ignoring case, sends the body built by
            // sendBody.
            sendBody(method.toUpperCase());
        }
    }

    /**
     * Reads the whole reply as UTF-8 text. A status outside 200-299 throws IOException carrying
     * the status and the reply; getStatusCode then tells the status.
     */
    public String getResponse() throws IOException {
        if (connection == null) {
            throw new IllegalStateException("No request has been sent.");
        }
        // A failure to connect or read throws here and leaves statusCode at -1.
        statusCode = connection.getResponseCode();
        if (statusCode >= 200 && statusCode < 300) {
            try (InputStream in = connection.getInputStream()) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        }
        // A reply with no error body gives a message with the status alone.
        String body = "";
        InputStream error = connection.getErrorStream();
        if (error != null) {
            try (InputStream in = error) {
                body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        }
        throw new IOException("Server returned HTTP " + statusCode + " for " + resultingAddress
                + (body.isEmpty() ? "" : ": " + body));
    }

    /** The HTTP status read by getResponse, or -1 before a status was read. */
    public int getStatusCode() {
        return statusCode;
    }

    /** The address the request goes to, with the query string of a GET. */
    public String getResultingAddress() {
        return resultingAddress;
    }

    /** Bytes of the file sent so far by setUploadRequest. */
    public long getCurrentBytesRead() {
        return currentBytesRead;
    }

    public void disconnect() {
        if (connection != null) {
            connection.disconnect();
        }
    }

    /**
     * Called by every send. Resetting statusCode keeps a status from an earlier attempt from being
     * reported for this one, and caching is off so a resent request reaches the server.
     */
    private void open(String method, String target) throws IOException {
        resultingAddress = target;
        statusCode = -1;
        // A malformed address throws MalformedURLException, which is an IOException.
        connection = (HttpURLConnection) new URL(target).openConnection();
        connection.setRequestMethod(method);
        connection.setConnectTimeout(connectTimeout);
        connection.setReadTimeout(readTimeout);
        connection.setUseCaches(false);
        for (Map.Entry<String, String> property : properties.entrySet()) {
            connection.setRequestProperty(property.getKey(), property.getValue());
        }
    }

    /**
     * The XML body when one is given, with the parameters in the query string; otherwise the
     * parameters form-encoded.
     */
    private void sendBody(String method) throws IOException {
        byte[] body;
        String contentType;
        if (xml != null) {
            open(method, addressWithQuery());
            body = xml.getBytes(StandardCharsets.UTF_8);
            contentType = "application/xml; charset=UTF-8";
        } else {
            open(method, address);
            body = encodeParameters().getBytes(StandardCharsets.UTF_8);
            contentType = "application/x-www-form-urlencoded; charset=UTF-8";
        }
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", contentType);
        // The length counts UTF-8 bytes, not characters: "é" is one character but two bytes.
        connection.setFixedLengthStreamingMode(body.length);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body);
        }
    }

    private String addressWithQuery() {
        String query = encodeParameters();
        // With no parameters the address is used as is, without a trailing "?".
        return query.isEmpty() ? address : address + "?" + query;
    }

    private String encodeParameters() {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> parameter : parameters.entrySet()) {
            if (sb.length() > 0) {
                sb.append('&');
            }
            // Form encoding turns a space into "+" and "&" into "%26", so "a b&c" becomes
            // "a+b%26c".
            sb.append(URLEncoder.encode(parameter.getKey(), StandardCharsets.UTF_8)).append('=')
                    .append(URLEncoder.encode(parameter.getValue(), StandardCharsets.UTF_8));
        }
        return sb.toString();
    }
}
