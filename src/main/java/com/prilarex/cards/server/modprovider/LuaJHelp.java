/*
 * Builds plain-text help for Lua scripts out of annotations on static String fields, where each
 * field's value is the Lua name being described. help(clazz) returns a Lua function whose
 * arguments pick one of three outputs: globalHelp() for every registered class, the member list of
 * clazz, or the details of one member of clazz. The static helpClasses set is shared by every
 * Globals instance. A class reaches the global listing only after register is called for it, which
 * the other prototypes do when they install themselves. All annotation text passes through
 * removeHtmlTags before output.
 */
package com.prilarex.cards.server.modprovider;

import com.prilarex.cards.doclet.annotations.EnumHelp;
import com.prilarex.cards.doclet.annotations.FieldHelp;
import com.prilarex.cards.doclet.annotations.GlobalHelp;
import com.prilarex.cards.doclet.annotations.MethodHelp;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.luaj.vm2.Globals;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.lib.TwoArgFunction;

public class LuaJHelp {

    @GlobalHelp("This help")
    private static final String GLOBAL_FIELD_HELP = "help";
    /**
     * Only membership matters here, since a class added twice is kept once. The HashSet's
     * iteration order is unspecified, but globalHelp sorts its output through a TreeMap.
     */
    private static final Set<Class> helpClasses = new HashSet<>();
    static {
        helpClasses.add(GlobalHelp.class);
    }

    static void prototype(Globals globals) {
        // The returned function reads members from LuaJHelp.class, so help:help() or a listing of
        // help would describe the annotated fields of this class.
        globals.set("help", help(LuaJHelp.class));
    }

    @SuppressFBWarnings("HE_INHERITS_EQUALS_USE_HASHCODE")
    public static TwoArgFunction help(final Class<?> clazz) {
        return new TwoArgFunction() {
            @Override
            public LuaValue call(LuaValue first, LuaValue second) {
                String fieldName = null;
                LuaValue self = null;

                // The Lua call shape decides the arguments: help() gives nil and nil, help("x")
                // gives a string first, and obj:help("x") gives the object and then the string. A
                // string in second place overrides one in first. So help() takes the global
                // listing, obj:help() lists obj's members, and help("deal") with no object returns
                // nil.
                if (first.type() == LuaValue.TSTRING) {
                    fieldName = first.tojstring();
                } else if (first.type() == LuaValue.TUSERDATA || first.type() == LuaValue.TTABLE) {
                    self = first;
                }
                if (second.type() == LuaValue.TSTRING) {
                    fieldName = second.tojstring();
                }
                // No object: global help; object only: its members; object and name: help on that member
                return self == null ? (fieldName == null ? valueOf(globalHelp()) : NIL) :
                        (fieldName == null ? valueOf(methodHelp(clazz, self)) : valueOf(methodHelp(clazz, fieldName)));
            }
        };
    }

    public static void register(Class<?> c) {
        helpClasses.add(c);
    }

    private static String globalHelp() {
        // Entries are keyed by Lua name and sorted. When two registered classes declare the same
        // name, the one scanned later replaces the earlier, in unspecified HashSet order.
        Map<String, String> help = new TreeMap<>();
        for (Class<?> c : helpClasses) {
            for (Field f : c.getDeclaredFields()) {
                GlobalHelp globalHelp = f.getAnnotation(GlobalHelp.class);
                if (globalHelp != null) {
                    try {
                        // Reflection needs this for the private static constants. A field that
                        // can't be read is skipped silently, but a field that isn't a static
                        // String still fails at the cast or the null receiver.
                        f.setAccessible(true);
                        String luaName = (String)f.get(null);
                        help.put(luaName, removeHtmlTags(globalHelp.value()));
                    } catch (IllegalArgumentException | IllegalAccessException e) {
                    }
                }
            }
        }
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> entry: help.entrySet()) {
            // Each entry becomes one "name<TAB>description" line.
            sb.append(entry.getKey()).append('\t').append(entry.getValue()).append('\n');
        }
        return sb.toString();
    }

    private static String methodHelp(Class<?> c, LuaValue self) {
        Object instance;
        // A userdata prototype such as the MatchType global wraps null, so instance is null there
        // and non-static fields are left out at the check further down.
        if (self.type() == LuaValue.TUSERDATA) {
            instance = self.touserdata();
        } else {
            instance = LuaUtils.unwrapJObject(Object.class);
        }
        Map<String, String> fields = new TreeMap<>();

        // @EnumHelp adds one "Enum constant" line for each constant of the named enum, keyed by
        // its bare name.
        EnumHelp enumHelp = c.getAnnotation(EnumHelp.class);
        if (enumHelp != null) {
            Class<?> enumClass = enumHelp.value();
            for (Object e : enumClass.getEnumConstants()) {
                fields.put(((Enum<?>)e).name(), "Enum constant");
            }
        }

        for (Field f: c.getDeclaredFields()) {
            MethodHelp methodHelp = f.getAnnotation(MethodHelp.class);
            FieldHelp fieldHelp = f.getAnnotation(FieldHelp.class);
            if (methodHelp != null) {
                try {
                    f.setAccessible(true);
                    String luaName = (String)f.get(null);
                    // Static methods are shown as ".name()" and instance methods as ":name()".
                    // Because the TreeMap sorts by character code, '.' entries come before ':'
                    // entries, and bare enum names that begin with a letter come after both.
                    luaName = (methodHelp.isStatic() ? '.' : ':') + luaName + "()";
                    fields.put(luaName, removeHtmlTags(methodHelp.value()));
                } catch (IllegalArgumentException | IllegalAccessException e) {
                }
            } else if (fieldHelp != null) {
                if (instance != null || fieldHelp.isStatic()) {
                    try {
                        f.setAccessible(true);
                        String luaName = '.' + (String) f.get(null);
                        fields.put(luaName, removeHtmlTags(fieldHelp.value()));
                    } catch (IllegalArgumentException | IllegalAccessException e) {
                    }
                }
            }
        }

        StringBuilder sb = new StringBuilder("Available methods and fields:\n");
        for (Map.Entry<String, String> entry: fields.entrySet()) {
            sb.append(entry.getKey()).append('\t').append(entry.getValue()).append('\n');
        }
        return sb.toString();
    }

    private static String methodHelp(Class<?> c, String field) {
        try {
            // The first declared field whose Lua name equals the requested one decides the answer.
            // Method fields and field fields share one namespace here.
            for (Field f: c.getDeclaredFields()) {
                MethodHelp methodHelp = f.getAnnotation(MethodHelp.class);
                FieldHelp fieldHelp = f.getAnnotation(FieldHelp.class);
                if (methodHelp != null) {
                    f.setAccessible(true);
                    String methodName = (String)f.get(null);
                    if (field.equals(methodName)) {
                        String heading = (methodHelp.isStatic() ? '.' : ':') + methodName;
                        // The heading copies args verbatim. For example, args "a, b" gives the
                        // heading "(a, b)", and after the split and trim the arg lines are "a" and
                        // "b".
                        heading += "(" + methodHelp.args() + ")";
                        String[] args;
                        if (methodHelp.args().isEmpty()) {
                            // An empty args string would split into one empty element, so it is
                            // special-cased to give no argument lines at all.
                            args = new String[0];
                        } else {
                            args = methodHelp.args().split(",");
                        }
                        // description is preferred, and the shorter value text is used only when
                        // description is empty.
                        String methodDescription = removeHtmlTags(methodHelp.description().isEmpty() ? methodHelp.value() : methodHelp.description());
                        StringBuilder argDescriptions = new StringBuilder();
                        for (int i = 0; i < args.length; i++) {
                            // argDescriptions is indexed in parallel with the comma-separated
                            // args, so it needs at least one entry for each listed argument.
                            argDescriptions.append(args[i].trim()).append('\t').append(removeHtmlTags(methodHelp.argDescriptions()[i])).append('\n');
                        }
                        // The "returns" line is added only when the annotation names a return
                        // description. For a method with no args and no returns, the output is
                        // just the heading and description lines.
                        String s = methodHelp.returns().isEmpty() ? "" : "returns\t" + removeHtmlTags(methodHelp.returns());
                        return heading + '\n' + methodDescription + '\n' + argDescriptions.toString() + s;
                    }
                }  else if (fieldHelp != null) {
                    f.setAccessible(true);
                    String fieldName = (String)f.get(null);
                    if (field.equals(fieldName)) {
                        String heading = "." + fieldName;
                        String fieldDescription = removeHtmlTags(fieldHelp.description().isEmpty() ? fieldHelp.value() : fieldHelp.description());
                        return heading + '\n' + fieldDescription;
                    }
                }
            }
        } catch (IllegalArgumentException | IllegalAccessException | SecurityException e) {
            // Reflection failures become this message rather than a Lua error in the calling
            // script.
            return "Unable to fetch help";
        }
        return "No method or field " + field;
    }

    /**
     * Turns HTML help text into tab and newline layout: cell and term ends become tabs, row and
     * definition ends become newlines, other tags are dropped, and &lt;/&gt; are decoded last so
     * decoded brackets aren't taken for tags. "<tr><td>a</td><td>b</td></tr>" becomes "a\tb\n".
     */
    static String removeHtmlTags(String withHtml) {
        return withHtml
                .replaceAll("(</td><td>)", "\t")
                .replaceAll("(</tr>)", "\n")
                .replaceAll("(</dt>)", "\t")
                .replaceAll("(</dd>)", "\n")
                .replaceAll("(<[^>]*>)", "")
                .replaceAll("&lt;", "<")
                .replaceAll("&gt;", ">")
                ;
    }
}
