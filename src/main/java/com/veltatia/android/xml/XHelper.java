/*
 * Parses an XML string into a dom4j Document through a SAXReader, switching off external entity
 * features where the parser accepts them and giving any entity it still resolves an empty input.
 */
package com.veltatia.android.xml;

import java.io.StringReader;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.io.SAXReader;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class XHelper {
	public static Document toDocument(String document)
			throws DocumentException {
		SAXReader reader = new SAXReader();
		// External entities and DTDs are never loaded
		disableFeature(reader, "http://xml.org/sax/features/external-general-entities");
		disableFeature(reader, "http://xml.org/sax/features/external-parameter-entities");
		// An empty source rather than null is returned, since a SAX resolver returning null lets
		// the parser open the system identifier itself.
		reader.setEntityResolver(new EntityResolver() {
			@Override
			public InputSource resolveEntity(String publicId, String systemId) {
				return new InputSource(new StringReader(""));
			}
		});
		// Malformed input surfaces as a DocumentException to the caller; nothing is caught here.
		return reader.read(new StringReader(document));
	}

	private static void disableFeature(SAXReader reader, String feature) {
		try {
			reader.setFeature(feature, false);
		} catch (SAXException e) {
			// the parser doesn't support this feature; the entity resolver still applies
		}
	}

}
