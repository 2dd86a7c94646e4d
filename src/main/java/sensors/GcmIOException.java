package sensors;

/**
 * An I/O failure on the push-token path. Unchecked, as GcmRegisterService catches it around a call
 * that does not declare it.
 */
public class GcmIOException extends RuntimeException {
}
