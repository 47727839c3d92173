/*
 * Collects one Handle per portalUrl element of a SAX-parsed portal-urls response. Text is buffered
 * per element and reset at each start tag, so when a url or description ends, the buffer holds
 * only that element's characters, trimmed. A Handle is only built between a portalUrl's start and
 * end tags. The error field is only stored and returned here, never set by the parsing callbacks.
 */
package dk.zenrevex.pure.integration.handle.service;

import dk.zenrevex.pure.integration.handle.core.Handle;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads a portal-urls response: one Handle per portalUrl element, with its url and description.
 * <pre>
 * &lt;portalUrls&gt;&lt;portalUrl&gt;&lt;url&gt;...&lt;/url&gt;&lt;description&gt;...&lt;/description&gt;&lt;/portalUrl&gt;&lt;/portalUrls&gt;
 * </pre>
 */
public class XmlHandler extends DefaultHandler {
    private final List<Handle> handles = new ArrayList<>();
    private Exception error;
    private Handle current;
    private StringBuilder text = new StringBuilder();

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) {
        // Matching uses localName, so the parser must be namespace-aware; otherwise localName can
        // be empty and nothing matches.
        if ("portalUrl".equals(localName)) {
            current = new Handle();
        }
        // Resetting on every start tag drops any text the enclosing element had so far.
        text = new StringBuilder();
    }

    @Override
    public void characters(char[] ch, int start, int length) {
        text.append(ch, start, length);
    }

    @Override
    public void endElement(String uri, String localName, String qName) {
        // A url or description outside a portalUrl is ignored.
        if (current == null) {
            return;
        }

        if ("url".equals(localName)) {
            current.setUrl(text.toString().trim());
        } else if ("description".equals(localName)) {
            current.setDescription(text.toString().trim());
        } else if ("portalUrl".equals(localName)) {
            // A portalUrl lacking url or description is still added; its Handle then gives null
            // for that type.
            handles.add(current);
            current = null;
        }
    }

    public List<Handle> getHandles() {
        return handles;
    }

    public Exception getError() {
        return error;
    }

    public void setError(Exception error) {
        this.error = error;
    }
}
