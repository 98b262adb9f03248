/*
 * Turns incoming WebSocket text into CardsMessage objects by unmarshalling XML. init must run
 * before decode. It takes the first XmlBindProvider that ServiceLoader finds, configures it with
 * the context class loader and the packages held by EncoderConfiguration, and keeps one
 * unmarshaller that decode reuses. Any failure in init is only logged, which leaves the
 * unmarshaller unset.
 */
package com.prilarex.cards.websocket.api;

import com.prilarex.xml.bind.api.XmlBindException;
import com.prilarex.xml.bind.api.XmlBindProvider;
import com.prilarex.xml.bind.api.XmlUnmarshaller;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.util.ServiceLoader;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.websocket.DecodeException;
import javax.websocket.Decoder;
import javax.websocket.EndpointConfig;
import javax.xml.parsers.ParserConfigurationException;

public class CardsMessageDecoder implements Decoder.TextStream<CardsMessage> {
    private static final Logger log = Logger.getLogger(CardsMessageDecoder.class.getName());
    /**
     * Created once in init and shared by every decode call on this decoder instance.
     */
    private XmlUnmarshaller unmarshaller;

    @Override
    public CardsMessage decode(Reader reader) throws DecodeException, IOException {
        try {
            // Logging needs the full text, and reading it consumes the reader, so the text is
            // buffered and a StringReader over it replaces the original reader for unmarshalling.
            if (log.isLoggable(Level.FINE)) {
                // Reads in chunks of 1024 chars; a 2500-char message takes reads of 1024, 1024 and
                // 452, then -1 ends the loop.
                char[] buffer = new char[1024];
                StringBuilder sb = new StringBuilder();
                while (true) {
                    int charsRead = reader.read(buffer);
                    if (-1 == charsRead) {
                        break;
                    }
                    sb.append(buffer, 0, charsRead);
                }
                log.log(Level.FINE, "Received CardsMessage: {0}", sb.toString());
                reader = new StringReader(sb.toString());
            }
            return (CardsMessage) unmarshaller.unmarshal(reader);
        } catch (XmlBindException ex) {
            Logger.getLogger(CardsMessageDecoder.class.getName()).log(Level.SEVERE, null, ex);
            throw new DecodeException("Error parsing file.", ex.getMessage());
        }
    }

    @Override
    public void init(EndpointConfig endpointConfig) {
        try {
            // With no provider registered, next() throws NoSuchElementException, which none of the
            // catches below handles.
            XmlBindProvider provider = ServiceLoader.load(XmlBindProvider.class).iterator().next();
            // The bound packages must already be set through
            // EncoderConfiguration.setBoundPackages.
            provider.init(Thread.currentThread().getContextClassLoader(), EncoderConfiguration.getBoundPackages());
            unmarshaller = provider.createUnmarshaller();
        } catch (IOException ex) {
            Logger.getLogger(CardsMessageDecoder.class.getName()).log(Level.SEVERE, null, ex);
        } catch (XmlBindException ex) {
            Logger.getLogger(CardsMessageDecoder.class.getName()).log(Level.SEVERE, null, ex);
        } catch (ParserConfigurationException ex) {
            Logger.getLogger(CardsMessageDecoder.class.getName()).log(Level.SEVERE, null, ex);
        } catch (ClassNotFoundException ex) {
            Logger.getLogger(CardsMessageDecoder.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    @Override
    public void destroy() {
    }
}
