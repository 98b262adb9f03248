// Replaces mdnsjava (net.posick.mDNS), written here because that library is not served: only the
// members the app calls, with the work handed on to jmdns.
package net.posick.mDNS;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.xbill.DNS.Name;
import org.xbill.DNS.TextParseException;

/**
 * A service instance name, instance label first then the service type, e.g.
 * "My\032Game._http._tcp.local.". Text forms use the DNS \DDD escapes; equality is that of Name
 * (label by label, ignoring case).
 */
public class ServiceName extends Name {
    public ServiceName(String name) throws TextParseException {
        super(name);
    }

    public ServiceName(String instance, ServiceName type) throws TextParseException {
        super(instance, type);
    }

    private ServiceName(byte[] wire) throws IOException {
        super(new Name(wire), 0);
    }

    /**
     * Builds the name from jmdns's unescaped instance name and its type ("_http._tcp.local.").
     */
    static ServiceName fromJmDNS(String instance, String type) throws IOException {
        byte[] label = instance.getBytes(StandardCharsets.UTF_8);
        byte[] typeWire = new Name(type).toWire();
        byte[] wire = new byte[1 + label.length + typeWire.length];
        wire[0] = (byte) label.length;
        System.arraycopy(label, 0, wire, 1, label.length);
        System.arraycopy(typeWire, 0, wire, 1 + label.length, typeWire.length);
        return new ServiceName(wire);
    }

    /**
     * The instance label in text form: bytes outside 33..126, dots and backslashes become \DDD.
     */
    public String getInstance() {
        byte[] label = getLabel(0);
        StringBuilder sb = new StringBuilder();
        for (int i = 1; i < label.length; i++) {
            int b = label[i] & 0xff;
            if (b < 33 || b > 126 || b == '.' || b == '\\') {
                sb.append(String.format("\\%03d", b));
            } else {
                sb.append((char) b);
            }
        }
        return sb.toString();
    }

    /**
     * The instance label unescaped, as jmdns takes it.
     */
    String getInstanceForJmDNS() {
        byte[] label = getLabel(0);
        return new String(Arrays.copyOfRange(label, 1, label.length), StandardCharsets.UTF_8);
    }

    public String getServiceTypeName() {
        return new Name(this, 1).toString();
    }
}
