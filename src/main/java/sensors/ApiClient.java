/*
 * Turns requests into HTTP exchanges and replies into objects. Every public entry point funnels
 * into call, which opens a connection, writes an optional JSON body and reads the whole reply into
 * a Reply. map then parses that reply with the app's JSON parser and stamps the HTTP status on
 * BaseResponse results. Transport failures surface as FilterableException, while unparseable or
 * empty replies surface as ServerException. The shared instance keeps no mutable state, and
 * AppEnvironment must be initialised before any JSON reply is mapped.
 */
package sensors;

import com.belnovia.viaprotect.model.MessageProtos.Messages;
import com.belnovia.viaprotect.model.reponse.BaseResponse;
import com.belnovia.viaprotect.model.request.BasePostRequest;
import com.google.gson.JsonParseException;
import com.google.protobuf.InvalidProtocolBufferException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Sends the app's requests to the backend over HttpURLConnection. JSON goes both ways through the
 * app's mapper. An error reply is read like any other (a 409 carries its body), and the HTTP status
 * becomes the reply's code. Callers run it off the UI thread.
 */
public final class ApiClient {

    private static final ApiClient instance = new ApiClient();
    private static final int TIMEOUT_MS = 30000;

    public static ApiClient getInstance() {
        return instance;
    }

    /**
     * Same as execute; send, post and execute(BasePostRequest, ...) all POST the payload.
     */
    public <T> T send(BasePostRequest request, Class<T> type) throws FilterableException, ServerException {
        return execute(request, type);
    }

    public <T> T post(BasePostRequest request, Class<T> type) throws FilterableException, ServerException {
        return execute(request, type);
    }

    /** POSTs the request's JSON payload. */
    public <T> T execute(BasePostRequest request, Class<T> type) throws FilterableException, ServerException {
        // map works with any Type, so the Class overload casts its result back to T.
        return type.cast(map(call(request.getTargetUrl(), "POST", request.getPayload(), null), type));
    }

    /** GETs url. */
    public <T> T execute(String url, Class<T> type) throws FilterableException, ServerException {
        return type.cast(map(call(url, "GET", null, null), type));
    }

    /** GETs url with the given headers. */
    public Object request(String url, Type type, HashMap<String, String> headers) throws FilterableException, ServerException {
        // Returns Object because type may be a generic type such as a parameterised list, which a
        // Class cannot express.
        return map(call(url, "GET", null, headers), type);
    }

    /** GETs url, whose reply is a protobuf Messages; only a 2xx reply carries one. */
    public Messages fetchMessages(String url) throws FilterableException, ServerException {
        Reply reply = call(url, "GET", null, null);
        // Integer division keeps only the status class, for example 204 / 100 = 2 passes and 409 /
        // 100 = 4 throws.
        if (reply.code / 100 != 2) {
            throw new ServerException(reply.code, new String(reply.body, StandardCharsets.UTF_8), null);
        }
        try {
            // Parsed from the raw bytes, because protobuf data is binary and must not go through a
            // UTF-8 string.
            return Messages.parseFrom(reply.body);
        } catch (InvalidProtocolBufferException e) {
            throw new ServerException(reply.code, "not a message list", e);
        }
    }

    private Object map(Reply reply, Type type) throws ServerException {
        // The body is always decoded as UTF-8, whatever the reply's Content-Type says.
        String body = new String(reply.body, StandardCharsets.UTF_8);
        Object result;
        try {
            result = AppEnvironment.getInstance().getJsonParser().fromJson(body, type);
        } catch (JsonParseException e) {
            throw new ServerException(reply.code, body, e);
        }
        // A null result is rejected here, so callers never receive null from map.
        if (result == null) {
            throw new ServerException(reply.code, "empty reply", null);
        }
        // Error replies reach this point too, so the stamped code is how callers tell a 409 body
        // from a 200 body.
        if (result instanceof BaseResponse) {
            ((BaseResponse) result).setCode(reply.code);
        }
        return result;
    }

    private Reply call(String url, String method, String payload, Map<String, String> headers) throws FilterableException {
        // Logs only the method and URL, not the payload or headers.
        Logger.debug(method + " " + url);
        HttpURLConnection connection = null;
        try {
            // A malformed URL raises an IOException subclass, so it ends up as FilterableException
            // like any network failure.
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setRequestMethod(method);
            connection.setRequestProperty("Accept", "application/json, application/x-protobuf");
            // Caller headers are applied after Accept, so a caller can replace it.
            if (headers != null) {
                for (Map.Entry<String, String> header : headers.entrySet()) {
                    connection.setRequestProperty(header.getKey(), header.getValue());
                }
            }
            // Only the POST path passes a payload; GET requests send no body.
            if (payload != null) {
                byte[] bytes = payload.getBytes(StandardCharsets.UTF_8);
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                // The length is the UTF-8 byte count, not the character count, so multi-byte text
                // gets a correct Content-Length.
                connection.setFixedLengthStreamingMode(bytes.length);
                OutputStream out = connection.getOutputStream();
                try {
                    out.write(bytes);
                } finally {
                    out.close();
                }
            }
            // This call sends the request if it has not gone yet, and blocks until the status line
            // arrives or the read timeout expires.
            int code = connection.getResponseCode();
            // For codes of 400 and up getInputStream would throw, so the error stream is read
            // instead; it may be null when there is no body.
            InputStream in = code >= 400 ? connection.getErrorStream() : connection.getInputStream();
            return new Reply(code, readAll(in));
        } catch (IOException e) {
            // Timeouts and refused connections land here, with the method and URL added to the
            // message.
            throw new FilterableException(method + " " + url + " failed: " + e.getMessage(), e);
        } finally {
            if (connection != null) {
                // Runs only after the body has been fully read into memory, so the Reply never
                // depends on the open connection.
                connection.disconnect();
            }
        }
    }

    /**
     * Reads to end of stream and closes it; a null stream gives an empty array, which map then
     * parses as an empty body.
     */
    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (in != null) {
            try {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                }
            } finally {
                in.close();
            }
        }
        return out.toByteArray();
    }

    private static final class Reply {
        final int code;
        final byte[] body;

        Reply(int code, byte[] body) {
            this.code = code;
            this.body = body;
        }
    }
}
