/*
 * Plugs into a JAX-RS runtime as a reader and writer of text/plain bodies. The runtime asks
 * isReadable or isWriteable first and calls readFrom or writeTo only when the answer is true.
 */
package com.prilarex.cards.rest.api;

import com.google.common.io.ByteStreams;
import com.prilarex.utils.StandardCharsets;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import javax.ws.rs.Consumes;
import javax.ws.rs.Produces;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.ext.MessageBodyReader;
import javax.ws.rs.ext.MessageBodyWriter;

/**
 * Reads bodies as UTF-8 strings, and writes strings, and any entity sent as text/plain (numbers,
 * booleans, enums), as the UTF-8 text of String.valueOf.
 */
@Consumes(MediaType.TEXT_PLAIN)
@Produces(MediaType.TEXT_PLAIN)
public class StringEntityProvider implements MessageBodyReader<String>, MessageBodyWriter<Object>
{
  @Override
  public boolean isReadable(Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType) {
    return String.class.equals(type);
  }

  @Override
  public String readFrom(Class<String> type, Type genericType, Annotation[] annotations, MediaType mediaType, MultivaluedMap<String, String> httpHeaders, InputStream entityStream) throws IOException, WebApplicationException {
    // Reads the whole stream into memory and decodes it as UTF-8 whatever charset the media type
    // names; an empty body gives "".
    return new String(ByteStreams.toByteArray(entityStream), StandardCharsets.UTF_8);
  }

  @Override
  public boolean isWriteable(Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType) {
    return String.class.equals(type) || MediaType.TEXT_PLAIN_TYPE.isCompatible(mediaType);
  }

  @Override
  public long getSize(Object t, Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType) {
    // -1 tells the runtime the length is not known in advance.
    return -1;
  }

  @Override
  public void writeTo(Object t, Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType, MultivaluedMap<String, Object> httpHeaders, OutputStream entityStream) throws IOException, WebApplicationException {
    // String.valueOf turns a null entity into the text "null"; an enum writes its toString.
    entityStream.write(String.valueOf(t).getBytes(StandardCharsets.UTF_8));
  }
}
