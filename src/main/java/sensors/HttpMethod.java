/*
 * The three request methods the client code can send.
 */
package sensors;

/**
 * The HTTP method a request is sent with.
 */
public enum HttpMethod {
    GET, POST, DELETE
}
