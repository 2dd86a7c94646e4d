/*
 * Immutable holder of a cookie's attributes: name, value, domain, path, comment, and the secure
 * and HTTP-only flags. The constructor stores every field as given, without checks, so any of the
 * strings may be null.
 */
package sensors;

public final class CookieDescriptor {
    public final String name;
	public final String value;
    public final String domain;
    public final boolean secure;
    public final String comment;
    public final boolean httpOnly;
    public final String path;

    public CookieDescriptor(final String name,
                            final String value,
                            final String domain,
                            final boolean secure,
                            final String comment,
                            final boolean httpOnly,
                            final String path) {
        super();
        this.name = name;
        this.value = value;
        this.domain = domain;
        this.secure = secure;
        this.comment = comment;
        this.httpOnly = httpOnly;
        this.path = path;
	}
}
