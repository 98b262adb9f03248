/*
 * Describes one annotated WebSocket endpoint class and drives it by reflection. The constructor
 * scans the class's public methods for the OnOpen, OnClose, OnError and String-taking OnMessage
 * handlers and reads the ServerEndpoint path and encoders. pathParams compares a request's path
 * info segment by segment with the context path joined to the endpoint path, capturing {name}
 * segments; callOpen fills PathParam arguments from the map it returns. Each call method supplies
 * a ParameterResolver that picks arguments by parameter type. invokeEndpointMethod then invokes
 * the handler, logging any failure and passing it to the OnError handler, and newInstance creates
 * the object the handlers run on.
 */
package com.prilarex.jettywebsocketcontainer;

import com.google.common.base.Optional;
import com.google.common.base.Predicates;
import com.google.common.base.Strings;
import com.google.common.collect.Iterables;

import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.websocket.CloseReason;
import javax.websocket.Encoder;
import javax.websocket.OnClose;
import javax.websocket.OnError;
import javax.websocket.OnMessage;
import javax.websocket.OnOpen;
import javax.websocket.Session;
import javax.websocket.server.PathParam;
import javax.websocket.server.ServerEndpoint;

class JWEndpoint
{
    private static final Logger log = Logger.getLogger(JWEndpoint.class.getName());
    /**
     * Encoder classes from the ServerEndpoint annotation in declared order; empty when the class
     * has no such annotation.
     */
    private final List<Class<? extends Encoder>> encoderClasses = new ArrayList<>();
    private final Class<?> endpointClass;
    /**
     * Each handler stays null when no public method carries its annotation; the call methods then
     * invoke nothing.
     */
    private final Method onOpenMethod;
    private final Method onCloseMethod;
    private final Method onErrorMethod;
    private final Method onMessageStringMethod;
    /**
     * Endpoint path without a leading '/', or empty when the class has no ServerEndpoint
     * annotation.
     */
    private final String endpointPathSpec;
    /**
     * Ends in '/' and has no leading '/', so concatenating endpointPathSpec onto it yields one
     * relative path.
     */
    private String handlerContextPath;

    public JWEndpoint(String handlerContextPath, Class<?> endpointClass)
    {
        this.endpointClass = endpointClass;
        Method onOpenMethod = null, onCloseMethod = null, onErrorMethod = null, onMessageStringMethod = null;
        // getMethods returns only public methods, inherited ones included. If several carry the
        // same annotation, whichever comes last in the array's unspecified order wins.
        for (Method m: endpointClass.getMethods())
        {
            OnOpen onOpen = m.getAnnotation(OnOpen.class);
            if (onOpen != null)
                onOpenMethod = m;

            OnClose onClose = m.getAnnotation(OnClose.class);
            if (onClose != null)
                onCloseMethod = m;

            OnError onError = m.getAnnotation(OnError.class);
            if (onError != null)
                onErrorMethod = m;

            OnMessage onMessage = m.getAnnotation(OnMessage.class);
            // Only an OnMessage method with exactly one String parameter is kept; handlers taking
            // a Session, binary data or other types are ignored.
            if (onMessage != null && m.getParameterTypes().length == 1 && String.class.equals(m.getParameterTypes()[0]))
                onMessageStringMethod = m;
        }
        this.onOpenMethod = onOpenMethod;
        this.onCloseMethod = onCloseMethod;
        this.onErrorMethod = onErrorMethod;
        this.onMessageStringMethod = onMessageStringMethod;

        String endpointPathSpec = "";
        ServerEndpoint serverEndpoint = endpointClass.getAnnotation(ServerEndpoint.class);
        if (serverEndpoint != null)
        {
            endpointPathSpec = Strings.nullToEmpty(serverEndpoint.value());
            encoderClasses.addAll(Arrays.asList(serverEndpoint.encoders()));
            if(endpointPathSpec.startsWith("/"))
                endpointPathSpec = endpointPathSpec.substring(1);
        }
        this.endpointPathSpec = endpointPathSpec;
        // For example, context "/ws" and endpoint "/chat/{room}" end up as "ws/" and
        // "chat/{room}"; an empty context becomes "/" and then "".
        if(!handlerContextPath.endsWith("/"))
            handlerContextPath += "/";
        this.handlerContextPath = handlerContextPath.startsWith("/") ? handlerContextPath.substring(1) : handlerContextPath;
    }

    List<Class<? extends Encoder>> getEncoderClasses()
    {
        // Returns the field itself, not a copy, so callers see and share the same list.
        return encoderClasses;
    }

    boolean matchesRequest(HttpServletRequest request)
    {
        // Runs the full match, so a caller that also needs the parameters repeats the work by
        // calling pathParams.
        return pathParams(request) != null;
    }

    /**
     * Returns null when the request does not match; otherwise the captured parameters, which may
     * be empty.
     */
    Map<String, String> pathParams(HttpServletRequest request)
    {
        String reqPath = Strings.nullToEmpty(request.getPathInfo());
        if(reqPath.startsWith("/"))
            reqPath = reqPath.substring(1);
        // split drops trailing empty strings, so a trailing '/' is ignored, while an empty path
        // yields one empty element. With context "ws/" and endpoint "chat/{room}", the request
        // path "/ws/chat/lobby" gives three elements on each side and the map {room=lobby}.
        String[] endpointPathElements = (handlerContextPath + endpointPathSpec).split("/");
        String[] reqPathElements = reqPath.split("/");
        // A segment counts as a parameter only when the whole segment is wrapped in braces; "{a}b"
        // is compared literally.
        Pattern paramPattern = Pattern.compile("\\{(.+)\\}");
        Map<String, String> pathParams = new HashMap<>();
        // Segment counts must agree, so a template variable always matches exactly one request
        // segment.
        if (endpointPathElements.length != reqPathElements.length)
            pathParams = null;
        else
        {
            for (int i = 0; i < endpointPathElements.length; ++i)
            {
                String endpointElement = endpointPathElements[i];
                Matcher matcher = paramPattern.matcher(endpointElement);
                if (matcher.matches())
                {
                    pathParams.put(matcher.group(1), reqPathElements[i]);
                }
                else
                {
                    // A differing literal segment rejects the request even after parameters were
                    // captured.
                    if (!endpointPathElements[i].equals(reqPathElements[i]))
                        return null;
                }
            }
        }
        return pathParams;
    }

    void callError(final Object endpointInstance, final Session session, final Throwable throwable)
    {
        // Session and Throwable are matched by exact declared type, so a parameter declared as
        // Exception receives null.
        invokeEndpointMethod(endpointInstance, session, onErrorMethod, new ParameterResolver() {
            @Override
            public Object resolveParameter(Class<?> parameterType, Annotation[] annotations)
            {
                Object o;
                if (Session.class.equals(parameterType))
                    o = session;
                else if (Throwable.class.equals(parameterType))
                    o = throwable;
                else {
                    log.log(Level.SEVERE, "Unable to inject parameter for method {0}", onErrorMethod.getName());
                    o = null;
                }
                return o;
            }
        });
    }

    void callClose(final Object endpointInstance, final Session session, final CloseReason reason, final Map<String, String> pathParams)
    {
        // Supplies Session and CloseReason by exact type; any other parameter receives null after
        // a log entry.
        invokeEndpointMethod(endpointInstance, session, onCloseMethod, new ParameterResolver() {
            @Override
            public Object resolveParameter(Class<?> parameterType, Annotation[] annotations)
            {
                Object o;
                if (Session.class.equals(parameterType))
                    o = session;
                else if (CloseReason.class.equals(parameterType))
                    o = reason;
                else {
                    log.log(Level.SEVERE, "Unable to inject parameter for method {0}", onCloseMethod.getName());
                    o = null;
                }
                return o;
            }
        });
    }

    boolean callOpen(final Object endpointInstance, final Session session, final Map<String, String> pathParams)
    {
        // Returns false only when an OnOpen handler exists and its invocation failed; a class
        // without one counts as success.
        return invokeEndpointMethod(endpointInstance, session, onOpenMethod, new ParameterResolver()
        {
            @Override
            public Object resolveParameter(Class<?> parameterType, Annotation[] annotations) {
                // A PathParam annotation takes precedence over the type check. A name absent from
                // pathParams yields null, and a non-String parameter makes the reflective call
                // fail with IllegalArgumentException.
                Optional<Annotation> pathParam = Iterables.tryFind(Arrays.asList(annotations), Predicates.instanceOf(PathParam.class));
                Object o;
                if (pathParam.isPresent())
                {
                    o = pathParams.get(((PathParam) pathParam.get()).value());
                }
                else if (Session.class.equals(parameterType))
                    o = session;
                else
                {
                    log.log(Level.SEVERE, "Unable to inject parameter for method {0}", onOpenMethod.getName());
                    o = null;
                }
                return o;
            }
        });
    }

    void callOnMessage(final Object endpointInstance, final Session session, final String data)
    {
        // Without a String handler the message is dropped. The constructor keeps only
        // single-String-parameter methods, so the fallback branch below is not reached.
        if (onMessageStringMethod != null)
        {
            invokeEndpointMethod(endpointInstance, session, onMessageStringMethod, new ParameterResolver()
            {
                @Override
                public Object resolveParameter(Class<?> parameterType, Annotation[] annotations) {
                    String s;
                    if (String.class.equals(parameterType))
                        s = data;
                    else {
                        log.log(Level.SEVERE, "Unable to inject parameter for method {0}", onMessageStringMethod.getName());
                        s = null;
                    }
                    return s;
                }
            });
        }
    }

    /**
     * Resolves arguments in parameter order, one resolver call each with that parameter's
     * annotations. Returns true when there is no method or the call completes, and false after any
     * reflective failure.
     */
    boolean invokeEndpointMethod(Object endpointInstance, Session session, Method method, ParameterResolver resolver)
    {
        if (method != null)
        {
            Class<?>[] parameterTypes = method.getParameterTypes();
            Annotation[][] annotations = method.getParameterAnnotations();
            List<Object> params = new ArrayList<>();
            for (int i = 0; i < parameterTypes.length; ++i)
            {
                Class<?> parameterType = parameterTypes[i];
                params.add(resolver.resolveParameter(parameterType, annotations[i]));
            }
            try
            {
                // A null argument for a primitive parameter, or a type mismatch, surfaces here as
                // IllegalArgumentException.
                method.invoke(endpointInstance, params.toArray());
                return true;
            }
            catch (IllegalAccessException ex)
            {
                log.log(Level.SEVERE, "IllegalAccessException calling " + method.getName(), ex);
                // Failures go to the OnError handler unless it is the method that failed, which
                // stops it from calling itself repeatedly.
                if (onErrorMethod != null && method != onErrorMethod)
                {
                    callError(endpointInstance, session, ex);
                }
            }
            catch (IllegalArgumentException ex)
            {
                log.log(Level.SEVERE, "IllegalArgumentException calling " + method.getName(), ex);
                if (onErrorMethod != null && method != onErrorMethod)
                {
                    callError(endpointInstance, session, ex);
                }
            }
            catch (InvocationTargetException ex)
            {
                log.log(Level.SEVERE, "InvocationTargetException calling " + method.getName(), ex);
                if (onErrorMethod != null && method != onErrorMethod)
                {
                    // Passes the exception the endpoint method itself threw, unwrapped from the
                    // reflection wrapper.
                    callError(endpointInstance, session, ex.getCause());
                }
            }
            return false;
        }
        else
            return true;
    }

    Optional<Object> newInstance()
    {
        // Needs an accessible no-argument constructor; on failure it logs and returns null, not an
        // absent Optional.
        try
        {
            return Optional.of(endpointClass.newInstance());
        }
        catch (InstantiationException ex)
        {
            log.log(Level.SEVERE, "InstantiationException instantiating " + endpointClass.getName(), ex);
        }
        catch (IllegalAccessException ex)
        {
            log.log(Level.SEVERE, "IllegalAccessException instantiating " + endpointClass.getName(), ex);
        }
        return null;
    }

    /**
     * Returns one argument per handler parameter from its declared type and annotations; null is
     * passed through to the handler as is.
     */
    private interface ParameterResolver
    {
        Object resolveParameter(Class<?> parameterType, Annotation[] annotations);
    }
}
