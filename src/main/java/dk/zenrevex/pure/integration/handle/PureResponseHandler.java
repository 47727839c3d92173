/*
 * Turns one Pure HTTP response into parsed handles by streaming a 200 response body through the
 * given SAX parser into the shared XmlHandler. Parse and stream-state failures are stored in the
 * handler rather than thrown, other statuses are only logged, and the String result is always
 * null, so callers read the outcome from the handler.
 */
package dk.zenrevex.pure.integration.handle;

import dk.zenrevex.pure.integration.handle.service.XmlHandler;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.SAXParser;

import org.apache.http.HttpResponse;
import org.apache.http.client.ResponseHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.SAXException;

public class PureResponseHandler implements ResponseHandler<String> {
    private static final Logger LOG = LoggerFactory.getLogger(PureResponseHandler.class);

	private SAXParser saxParser;
	private XmlHandler xmlHandler;

	public PureResponseHandler(SAXParser saxParser, XmlHandler xmlHandler) {
		this.saxParser = saxParser;
		this.xmlHandler = xmlHandler;
	}

	@Override
	public String handleResponse(HttpResponse httpResponse) throws IOException {
		// A non-200 status leaves the handler unchanged, so the requester sees no new handles and
		// falls back to the default redirect.
		if (httpResponse.getStatusLine().getStatusCode() == 200) {
			try {
				InputStream contentInputStream = httpResponse.getEntity().getContent();
				// An IOException while reading propagates to the HTTP client's execute call, where
				// PureRequester records it.
				saxParser.parse(contentInputStream, xmlHandler);

				contentInputStream.close();
			} catch (IllegalStateException e) {
				LOG.error("Error reading response from Pure", e);
				xmlHandler.setError(e);
			} catch (SAXException e) {
				LOG.error("Error parsing response from Pure", e);
				xmlHandler.setError(e);
			}
		} else {
			LOG.error("Error requesting Pure: " + httpResponse.getStatusLine().toString());
		}

		return null;
	}

	public SAXParser getSaxParser() {
		return saxParser;
	}

	public void setSaxParser(SAXParser saxParser) {
		this.saxParser = saxParser;
	}

	public XmlHandler getXmlHandler() {
		return xmlHandler;
	}

	public void setXmlHandler(XmlHandler xmlHandler) {
		this.xmlHandler = xmlHandler;
	}
}
