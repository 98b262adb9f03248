/*
 * Lets a JAX-RS runtime send and receive a bare UUID as a text/plain body. Both directions accept
 * only the UUID type itself, so other entities go to other providers.
 */
package com.prilarex.cards.rest.api;

import com.google.common.io.ByteStreams;
import com.prilarex.utils.StandardCharsets;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.util.UUID;

import javax.ws.rs.Consumes;
import javax.ws.rs.Produces;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.ext.MessageBodyReader;
import javax.ws.rs.ext.MessageBodyWriter;

/**
 * Reads and writes a UUID as its plain text form.
 */
@Consumes(MediaType.TEXT_PLAIN)
@Produces(MediaType.TEXT_PLAIN)
public class UUIDEntityProvider implements MessageBodyReader<UUID>, MessageBodyWriter<UUID>
{
  @Override
  public boolean isReadable(Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType) {
    return UUID.class.equals(type);
  }

  @Override
  public UUID readFrom(Class<UUID> type, Type genericType, Annotation[] annotations, MediaType mediaType, MultivaluedMap<String, String> httpHeaders, InputStream entityStream) throws IOException, WebApplicationException {
    // UUID.fromString throws IllegalArgumentException on text that is not a UUID; surrounding
    // whitespace or a trailing newline is not trimmed, so such a body is rejected too.
    return UUID.fromString(new String(ByteStreams.toByteArray(entityStream), StandardCharsets.UTF_8));
  }

  @Override
  public boolean isWriteable(Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType) {
    return UUID.class.equals(type);
  }

  @Override
  public long getSize(UUID uuid, Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType) {
    // -1 leaves the length for the runtime to find out.
    return -1;
  }

  @Override
  public void writeTo(UUID uuid, Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType, MultivaluedMap<String, Object> httpHeaders, OutputStream entityStream) throws IOException, WebApplicationException {
    // toString gives the 36-character hyphenated form, such as
    // 123e4567-e89b-12d3-a456-426614174000, which readFrom accepts back.
    entityStream.write(uuid.toString().getBytes(StandardCharsets.UTF_8));
  }
}
