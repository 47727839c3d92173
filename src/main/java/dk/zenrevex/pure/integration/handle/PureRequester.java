/*
 * Resolves a handle string against the Pure portal-urls endpoint configured for its prefix, and
 * falls back to a default redirect when Pure returns nothing. resolveHandle splits the handle;
 * performRequest builds the URL and runs an HTTP GET whose body PureResponseHandler parses into a
 * fresh XmlHandler, and the first parsed handle becomes the result. The handle configs and default
 * URL must be set, and initialize called, before any lookup, because initialize creates the pooled
 * HTTP client and the per-thread SAX parser that all requests share. shutdown closes the client.
 */
package dk.zenrevex.pure.integration.handle;

import dk.zenrevex.pure.integration.handle.core.Handle;
import dk.zenrevex.pure.integration.handle.dto.HandleConfig;
import dk.zenrevex.pure.integration.handle.service.XmlHandler;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import java.util.regex.Pattern;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import net.handle.hdllib.HandleException;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PureRequester {
    private static final Logger log = LoggerFactory.getLogger(PureRequester.class);

    private CloseableHttpClient httpClient;
    // A SAXParser is not thread-safe, so each of the server's worker threads gets its own.
    private ThreadLocal<SAXParser> saxParser;

    private String defaultRedirectUrl;

    private Map<String, HandleConfig> handleConfigs;
    /**
     * Matches a canonical 8-4-4-4-12 hex UUID; such local parts are lowercased before the lookup,
     * so any letter case resolves alike.
     */
    private static Pattern UUIDpattern = Pattern.compile("([0-9a-fA-F]){8}-([0-9a-fA-F]){4}-([0-9a-fA-F]){4}-([0-9a-fA-F]){4}-([0-9a-fA-F]){12}");

    public Handle resolveHandle(String handle) throws HandleException {
        if (handle == null) {
            return null;
        }

        String localHandle;
        String prefix;

        // Splits at the last slash: "1234/abc" gives prefix "1234" and local part "abc". Without a
        // slash both are the whole trimmed string, and getRequestUrl then leaves the handle
        // parameter out.
        int indexOf = handle.lastIndexOf("/");

        if (indexOf != -1) {
            localHandle = handle.substring(indexOf + 1).trim();
            prefix = handle.substring(0, indexOf).trim();
        } else {
            localHandle = handle.trim();
            prefix = localHandle;
        }

        if (UUIDpattern.matcher(localHandle).matches()) {
            localHandle = localHandle.toLowerCase();
        }

        log.trace("resolveHandle called with: " + handle + ", transformed to: " + localHandle);
        Handle result = performRequest(localHandle, prefix);

        if (result != null) {
            return result;
        }

        // The fallback is built from the full original handle, not from the trimmed local part.
        return getDefaultRedirectHandle(handle);
    }

    private Handle performRequest(String handle, String prefix) throws HandleException {
        String requestUrl = getRequestUrl(prefix, handle);
        final XmlHandler xmlHandler = new XmlHandler();
        log.trace("About to request: " + requestUrl);
        int responseCode = requestPureContentAsHandles(xmlHandler, requestUrl, prefix);
        Handle resolvedHandle = null;

        // A positive count means at least one handle was parsed in this call, so index 0 exists. A
        // recorded error becomes a HandleException, while an error with no new handles yields null
        // and so leads to the default redirect.
        if (responseCode > 0) {
            if (xmlHandler.getError() != null) {
                throw new HandleException(HandleException.INTERNAL_ERROR, "Error while retrieving handle from Pure: " + xmlHandler.getError());
            } else {
                resolvedHandle = xmlHandler.getHandles().get(0);
            }
        }
        return resolvedHandle;
    }

    private Handle getDefaultRedirectHandle(String handle) {
        if (handle != null && defaultRedirectUrl != null) {
            Handle result = new Handle();
            // With default "base" and handle "1234/abc", the URL becomes "base/1234/abc";
            // correctUrl has already stripped a trailing slash, so the slash is not doubled.
            result.setUrl(defaultRedirectUrl + "/" + handle);
            result.setDescription("Default url for handle: " + handle);
            return result;
        }
        return null;
    }

    private String getRequestUrl(String prefix, String handle) throws HandleException {
        // getPureWsUrl runs first and throws for an unknown prefix, so getUrlAppendix can later
        // look up the config without a null check.
        StringBuilder sb = getPureWsUrl(prefix).append("portal-urls");

        if (handle == null || handle.isEmpty()) {
            // nothing to do.
        } else {
            // Each parameter ends with "&", so the API key appended last follows directly: prefix
            // "1234" and handle "abc" give
            // "<base>/portal-urls?prefix=1234&handle=abc&apiKey=<key>".
            sb.append("?");

            if (isDefined(prefix)) {
                sb.append("prefix=" + encodeParameter(prefix));
                sb.append("&");
            }

            if (isDefined(handle) && !handle.equals(prefix)) {
                sb.append("handle=" + encodeParameter(handle));
                sb.append("&");
            }
        }

        sb.append(getUrlAppendix(prefix));
        return sb.toString();
    }

    private static String encodeParameter(String value) {
        try {
            // Form-encodes the value as UTF-8; the checked exception cannot occur for UTF-8, so it
            // is rethrown unchecked.
            return URLEncoder.encode(value, StandardCharsets.UTF_8.name());
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private StringBuilder getPureWsUrl(String prefix) throws HandleException {
        HandleConfig handleConfig = handleConfigs.get(prefix);

        if (handleConfig == null ) {
            throw new HandleException(HandleException.CONFIGURATION_ERROR, "Unknown prefix " + prefix + " cannot resolve Pure url");
        }

        String pureWsUrl = handleConfig.getUrl();
        StringBuilder sb = new StringBuilder(pureWsUrl);
        // Guarantees exactly one separator before "portal-urls", whether or not the configured URL
        // ends in a slash.
        if (!pureWsUrl.endsWith("/")) {
            sb.append("/");
        }
        return sb;
    }

    private StringBuilder getUrlAppendix(String prefix) {
        StringBuilder sb = new StringBuilder("apiKey=").append(handleConfigs.get(prefix).getApiKey());
        return sb;
    }

    private int requestPureContentAsHandles(XmlHandler xmlHandler, String requestUrl, String prefix) {
        // Counting before and after the request makes the return value the number of handles this
        // call added, whatever the handler already held.
        int handledPublications = 0;

        if (xmlHandler.getHandles() != null) {
            handledPublications = xmlHandler.getHandles().size();
        }

        HandleConfig handleConfig = handleConfigs.get(prefix);
        HttpGet httpGet = new HttpGet(requestUrl);
        PureResponseHandler responseHandler = new PureResponseHandler(saxParser.get(), xmlHandler);

        // Basic authentication is sent only when both username and password are non-blank; the
        // credentials are encoded as ISO-8859-1 before Base64.
        if (isDefined(handleConfig.getUsername()) && isDefined(handleConfig.getPassword())) {
            String auth = handleConfig.getUsername() + ":" + handleConfig.getPassword();
            byte[] encodedAuth = Base64.getEncoder().encode(auth.getBytes(StandardCharsets.ISO_8859_1));
            String authHeader = "Basic " + new String(encodedAuth);
            httpGet.setHeader("Authorization", authHeader);
        }

        // Transport failures are not thrown but stored in the handler, where performRequest picks
        // them up.
        try {
            httpClient.execute(httpGet, responseHandler);
        } catch (ClientProtocolException e) {
            log.error("Protocol error: " + e.getMessage());
            xmlHandler.setError(e);
        } catch (IOException e) {
            log.error("IOException error: " + e.getMessage());
            xmlHandler.setError(e);
        }

        if (xmlHandler.getHandles() != null) {
            return xmlHandler.getHandles().size() - handledPublications;
        }

        return 0;
    }

    public void initialize() {
        SAXParserFactory saxParserFactory = SAXParserFactory.newInstance();
        saxParserFactory.setNamespaceAware(true);

        try {
            // Do not resolve external entities in responses
            saxParserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            saxParserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        } catch (Exception e) {
            throw new IllegalStateException("Could not initialize SAX parser", e);
        }
        saxParser = ThreadLocal.withInitial(() -> {
            // The factory is not thread-safe either, so parsers are made one at a time.
            synchronized (saxParserFactory) {
                try {
                    return saxParserFactory.newSAXParser();
                } catch (Exception e) {
                    throw new IllegalStateException("Could not initialize SAX parser", e);
                }
            }
        });
        // Makes this thread's parser now, so a parser that can't be made fails the start.
        saxParser.get();

        // Up to 200 pooled connections in total and 20 per host; connects time out after 10
        // seconds and reads after 1,200,000 ms, which is 20 minutes.
        PoolingHttpClientConnectionManager pcm = new PoolingHttpClientConnectionManager();
        pcm.setMaxTotal(200);
        pcm.setDefaultMaxPerRoute(20);
        RequestConfig requestConfig = RequestConfig.custom().setConnectTimeout(10000).setSocketTimeout(1200000).build();
        httpClient = HttpClientBuilder.create().setDefaultRequestConfig(requestConfig).setConnectionManager(pcm).build();
    }

    public boolean isDefined(String str) {
        // Null, empty and whitespace-only strings all count as undefined.
        return (str != null && str.trim().length() > 0);
    }

    public void shutdown() {
        if (httpClient != null) {
            try {
                httpClient.close();
            } catch (IOException e) {
                log.error("Error closing the httpClient " + e);
            }
        }
    }

    public void setHandleConfigs(Map<String, HandleConfig> handleConfig) {
        // The map is stored by reference, so lookups see the same map PureHandleStorage built.
        this.handleConfigs = handleConfig;
    }

    public void setDefaultRedirectUrl(String defaultRedirectUrl) {
        this.defaultRedirectUrl = defaultRedirectUrl;
    }
}
