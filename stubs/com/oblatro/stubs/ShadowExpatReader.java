package com.oblatro.stubs;

import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * Stand-in for Android's native Expat XML reader, which Robolectric lacks: it parses with the
 * JDK's SAX parser, namespace-aware as the real reader is set, into the real reader's content
 * handler. Listed in robolectric.properties.
 */
@Implements(className = "org.apache.harmony.xml.ExpatReader", isInAndroidSdk = false)
public class ShadowExpatReader {
    @RealObject
    private XMLReader realReader;

    @Implementation
    protected void parse(InputSource input) throws IOException, SAXException {
        SAXParserFactory factory = SAXParserFactory.newDefaultInstance();
        factory.setNamespaceAware(realReader.getFeature("http://xml.org/sax/features/namespaces"));
        try {
            XMLReader reader = factory.newSAXParser().getXMLReader();
            reader.setContentHandler(realReader.getContentHandler());
            reader.parse(input);
        } catch (ParserConfigurationException e) {
            throw new SAXException(e);
        }
    }
}
