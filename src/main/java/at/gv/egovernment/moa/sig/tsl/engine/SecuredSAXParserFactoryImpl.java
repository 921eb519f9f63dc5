/*
 * Delegates parser creation and feature calls to one inner factory configured in the constructor,
 * so a later setFeature call can change those settings.
 */
package at.gv.egovernment.moa.sig.tsl.engine;

import javax.xml.XMLConstants;
import javax.xml.parsers.*;

import org.xml.sax.*;

// the JDK's default SAX parser factory with no DOCTYPE allowed and secure processing on
public class SecuredSAXParserFactoryImpl extends SAXParserFactory {

	private final SAXParserFactory factory = SAXParserFactory.newDefaultInstance();

	public SecuredSAXParserFactoryImpl() throws ParserConfigurationException, SAXException {
		// Both features are set before any parser exists; a feature the inner factory does not
		// support makes the constructor throw.
		factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
	}

	@Override
	public SAXParser newSAXParser() throws ParserConfigurationException, SAXException {
		// Namespace awareness set on this wrapper is stored in the wrapper, so it is copied to the
		// inner factory on each call.
		factory.setNamespaceAware(isNamespaceAware());
		return factory.newSAXParser();
	}

	@Override
	public void setFeature(String name, boolean value) throws ParserConfigurationException, SAXNotRecognizedException, SAXNotSupportedException {
		factory.setFeature(name, value);
	}

	@Override
	public boolean getFeature(String name) throws ParserConfigurationException, SAXNotRecognizedException, SAXNotSupportedException {
		return factory.getFeature(name);
	}
}
