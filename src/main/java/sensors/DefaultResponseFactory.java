package sensors;

import org.apache.http.HttpResponse;
import org.apache.http.ReasonPhraseCatalog;
import org.apache.http.StatusLine;
import org.apache.http.impl.EnglishReasonPhraseCatalog;
import org.apache.http.message.BasicHttpResponse;
import org.apache.http.protocol.HttpContext;

import java.util.Locale;

public class DefaultResponseFactory implements ResponseFactory {
    protected final ReasonPhraseCatalog reasonCatalog;
    
    /**
     * The catalog is required; a null value is rejected here rather than later when building
     * responses.
     */
    public DefaultResponseFactory(final ReasonPhraseCatalog catalog) {
        super();
        if (catalog == null) {
            throw new IllegalArgumentException
                ("Reason phrase catalog must not be null.");
        }
        this.reasonCatalog = catalog;
    }

    /**
     * Uses the English reason phrase catalog.
     */
    public DefaultResponseFactory() {
        this(EnglishReasonPhraseCatalog.INSTANCE);
    }

    @Override
    public HttpResponse newHttpResponse(final StatusLine statusline, final HttpContext context) {
        if (statusline == null) {
            throw new IllegalArgumentException("Status line may not be null");
        }

        // The base determineLocale never reads the context, so a null context is accepted here.
        final Locale locale = determineLocale(context);

        return new BasicHttpResponse(statusline, this.reasonCatalog, locale);
    }

    /**
     * Determines the locale of the response.
     * The implementation in this class always
     * returns the default locale.
     *
     * @param context   the context from which to determine the locale
     *
     * @return  the locale for the response, never {@code null}
     */
    protected Locale determineLocale(final HttpContext context) {
        return Locale.getDefault();
    }

}
