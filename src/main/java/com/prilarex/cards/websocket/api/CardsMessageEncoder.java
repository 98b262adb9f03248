/*
 * Writes CardsMessage objects to WebSocket text streams as XML. init picks the first
 * XmlBindProvider from ServiceLoader and configures it with the packages from
 * EncoderConfiguration. encode then uses a marshaller from that provider, created lazily once per
 * thread and reused for later messages on the same thread.
 */
package com.prilarex.cards.websocket.api;

import com.prilarex.xml.bind.api.XmlBindException;
import com.prilarex.xml.bind.api.XmlBindProvider;
import com.prilarex.xml.bind.api.XmlMarshaller;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.ServiceLoader;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.websocket.EncodeException;
import javax.websocket.Encoder;
import javax.websocket.EndpointConfig;

public class CardsMessageEncoder implements Encoder.TextStream<CardsMessage>
{
    private static final Logger log = Logger.getLogger(CardsMessageEncoder.class.getName());
    private XmlBindProvider provider;
    /**
     * Holds one marshaller per thread, so encode calls running on different threads never share a
     * marshaller.
     */
    private ThreadLocal<XmlMarshaller> marshallers = new ThreadLocal<>();


    @Override
    public void init(EndpointConfig config) {
        try {
            provider = ServiceLoader.load(XmlBindProvider.class).iterator().next();
            provider.init(Thread.currentThread().getContextClassLoader(), EncoderConfiguration.getBoundPackages());
        } catch (XmlBindException e) {
            log.log(Level.SEVERE, "Unable to initialise CardsMessageEncoder.", e);
        }

    }

    @Override
    public void destroy() {

    }

    @Override
    public void encode(CardsMessage object, Writer writer) throws EncodeException, IOException {
        XmlMarshaller marshaller = marshallers.get();
        if (marshaller == null) {
            try {
                marshaller = provider.createMarshaller();
            } catch (XmlBindException ex) {
                log.log(Level.SEVERE, "Unable to create marshaller.", ex);
                throw new EncodeException(object, ex.getMessage());
            }
            // The marshaller is cached only after creation succeeds, so a failed creation is
            // retried on that thread's next call.
            marshallers.set(marshaller);
        }
        try {
            BufferedWriter bw = new BufferedWriter(writer);
            marshaller.marshal(object, bw);
            // Flushes the buffer before closing; closing the BufferedWriter also closes the writer
            // that was passed in.
            bw.flush();
            bw.close();
        } catch (XmlBindException ex) {
            log.log(Level.WARNING, "Unable to encode", ex);
            throw new EncodeException(object, "Unable to encode.", ex);
        }
    }
}
