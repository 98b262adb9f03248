/*
 * A javadoc doclet that turns custom annotations on classes and on constant fields into HTML
 * pages: one index page of globals and one page for each documented prototype. `start` wraps the
 * RootDoc in an instance, and `document` copies the stylesheet and then runs `documentGlobals`.
 * That pass scans the classes, fills the shared name-keyed `prototypes` map, writes a page for
 * each documented prototype through `documentPrototype`, and finally writes `index.html`. The
 * output directory is read once from the `-d` option and cached. An IOException makes `start`
 * return false, while the exception thrown by `error` propagates out of `start`.
 */
package com.prilarex.cards.doclet;

import com.google.common.base.Charsets;
import com.google.common.base.Joiner;
import com.google.common.base.Strings;
import com.google.common.base.Throwables;
import com.google.common.collect.Iterables;
import com.google.common.io.ByteStreams;
import com.google.common.io.CharStreams;
import com.google.common.io.Closeables;
import com.prilarex.cards.doclet.annotations.EnumHelp;
import com.prilarex.cards.doclet.annotations.FieldHelp;
import com.prilarex.cards.doclet.annotations.GlobalHelp;
import com.prilarex.cards.doclet.annotations.MethodHelp;
import com.prilarex.cards.doclet.annotations.PrototypeHelp;
import com.prilarex.utils.name.HasName;
import com.prilarex.utils.name.Names;
import com.sun.javadoc.AnnotationDesc;
import com.sun.javadoc.AnnotationValue;
import com.sun.javadoc.ClassDoc;
import com.sun.javadoc.FieldDoc;
import com.sun.javadoc.LanguageVersion;
import com.sun.javadoc.RootDoc;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Doclet {
    /**
     * Matches a whole type string of the form `List<X>`, with X as group 1. For example
     * "List<Card>" gives "Card", which `typeContent` renders as a bracketed list link.
     */
    private static final Pattern LIST_REGEX = Pattern.compile("List<(.*)>");
    private static final String FILE_INDEX = "index.html";

    /**
     * Both templates are passed to `printf` as format strings, so any literal percent sign in the
     * template resources must be written as `%%`.
     */
    private static final String TEMPLATE_GLOBALS;
    private static final String TEMPLATE_PROTOTYPE;

    static {
        try {
            TEMPLATE_GLOBALS = CharStreams.toString(new InputStreamReader(Doclet.class.getResourceAsStream("templatePage.html"),
                    Charsets.UTF_8));
            TEMPLATE_PROTOTYPE = CharStreams.toString(new InputStreamReader(Doclet.class.getResourceAsStream("templatePrototype.html"),
                    Charsets.UTF_8));
        } catch (IOException ex) {
            // If a template resource cannot be read, class initialisation fails with an unchecked
            // exception, and the doclet cannot start at all.
            throw Throwables.propagate(ex);
        }
    }

    private final RootDoc doc;
    /**
     * Null until the first `getOutputDir` call, which fills it and then reuses it.
     */
    private File outputDir;
    /**
     * A TreeMap, so pages are generated in alphabetical order of prototype name. An entry can
     * exist as an undocumented placeholder created only because something referred to its name.
     */
    private final Map<String, PrototypeInfo> prototypes = new TreeMap<>();

    private Doclet(RootDoc doc) {
        this.doc = doc;
    }

    /**
     * Entry point that javadoc invokes; the return value tells javadoc whether generation
     * succeeded.
     */
    public static boolean start(RootDoc doc) {
        return new Doclet(doc).document();
    }

    /**
     * Requesting `JAVA_1_5` makes javadoc expose generics and annotations, and this doclet depends
     * on the annotations.
     */
    public static LanguageVersion languageVersion() {
        return LanguageVersion.JAVA_1_5;
    }

    /**
     * Only IOException is caught and turned into false. A RuntimeException from `error` or from a
     * bad cast escapes to javadoc.
     */
    private boolean document() {
        boolean success = false;
        try {
            copyStylesheet();

            documentGlobals();

            success = true;
        } catch (IOException ex) {
            System.err.println("Unable to write documentation: " + ex.getMessage());
        }
        return success;
    }

    /**
     * Ensures `<out>/css` exists, then overwrites `css/template.css` with the copy bundled next to
     * this class.
     */
    private void copyStylesheet() throws IOException {
        File cssDir = new File(getOutputDir(), "css");
        // If a plain file named `css` is in the way, `mkdirs` returns false and the run fails with
        // an IOException.
        if (!cssDir.exists() || !cssDir.isDirectory()) {
            if (!cssDir.mkdirs()) {
                throw new IOException("Unable to create directory " + cssDir);
            }
        }

        File cssFile = new File(cssDir, "template.css");

        try (InputStream is = getClass().getResourceAsStream("template.css");
             OutputStream os = new FileOutputStream(cssFile)) {
            ByteStreams.copy(is, os);
        }
    }

    /**
     * Get-or-create, so every reference to a name shares one PrototypeInfo. For example, a
     * PrototypeHelp in one class and a GlobalHelp in another that both name "Card" merge into a
     * single entry.
     */
    private PrototypeInfo prototype(String name) {
        PrototypeInfo prototype = prototypes.get(name);
        if ( prototype == null ) {
            prototype = new PrototypeInfo();
            prototype.name = name;
            prototypes.put(name, prototype);
        }
        return prototype;
    }

    /**
     * Turns a type name into a link to `<name>.html`. The named type, or the element type for a
     * list, must already have an entry in `prototypes`, because `uri` reads that entry's name.
     */
    private String typeContent(String type) {
        Matcher matcher = LIST_REGEX.matcher(type);
        final String s;
        if ( matcher.matches() ) {
            String s1 = matcher.group(1);
            String uri = uri(prototypes.get(s1)).getPath();
            s = String.format("[ <a href=\"%1$s\">%2$s</a>, ... ]", uri, s1);
        } else {
            String uri = uri(prototypes.get(type)).getPath();
            s = String.format("<a href=\"%1$s\">%2$s</a>", uri, type);
        }
        return s;
    }

    private void documentGlobals() throws IOException {
        String title = "Globals";


        // Keyed by each global's constant value, so globals are listed alphabetically. A second
        // GlobalHelp with the same value replaces the first.
        TreeMap<String, TableInfo> globals = new TreeMap<>();
        for ( ClassDoc classDoc : doc.classes() ) {
            // Holds the last PrototypeHelp or EnumHelp prototype seen on this class. FieldHelp and
            // MethodHelp fields attach to it, and in a class with neither annotation they are
            // ignored.
            PrototypeInfo prototype = null;
            for ( AnnotationDesc annotation : classDoc.annotations() ) {
                String qualifiedTypeName = annotation.annotationType().qualifiedTypeName();
                if ( PrototypeHelp.class.getName().equals(qualifiedTypeName) ) {
                    prototype = prototype(elementValue(annotation, "value"));
                    String description = elementValue(annotation, "description");
                    // A blank description leaves any earlier description in place rather than
                    // clearing it.
                    if ( !Strings.isNullOrEmpty(description) )
                        prototype.description = description;
                    prototype.documented = true;
                    Boolean isGlobal = elementBooleanValue(annotation, "isGlobal");
                    // Javadoc reports only the elements written explicitly in the annotation, not
                    // defaults, so an omitted `isGlobal` arrives as null and is read as false.
                    prototype.global = isGlobal == null ? false : isGlobal;
                } else if ( EnumHelp.class.getName().equals(qualifiedTypeName) ) {
                    // Each constant of the referenced enum becomes a static field of the named
                    // prototype, described by its javadoc comment text. A constant whose name
                    // matches an existing field replaces that field.
                    prototype = prototype(elementValue(annotation, "prototype"));
                    ClassDoc cd = elementEnumValue(annotation, "value");
                    for ( FieldDoc fd : cd.enumConstants() ) {
                        FieldInfo fi = new FieldInfo();
                        fi.name = fd.name();
                        fi.isStatic = true;
                        fi.shortDescription = fd.commentText();
                        prototype.fields.put(fi.name, fi);
                    }
                    prototype.documented = true;
                }
            }
            System.out.println("Examining " + classDoc.name() + " for globals.");
            // Passing false asks javadoc for all fields, not only those allowed by the access
            // filter, so private constants are examined as well.
            for (FieldDoc field : classDoc.fields(false)) {
                System.out.println("|__Examining " + field.name() + " for @GlobalHelp");
                for (AnnotationDesc annotation : field.annotations() ) {
                    String annotationType = annotation.annotationType().qualifiedTypeName();
                    if ( GlobalHelp.class.getName().equals(annotationType) ) {
                        // The global is named by the field's compile-time constant value, not by
                        // the Java field name. A non-constant field aborts the run through
                        // `error`.
                        String globalName = (String)field.constantValue();
                        if ( globalName == null ) {
                            error("GlobalHelp annotation for %s.%s is not a constant expression.", classDoc.name(), field.name());
                        }

                        TableInfo info = new TableInfo();
                        info.name = globalName;
                        info.value = elementValue(annotation, "value");
                        info.type = elementValue(annotation, "type");

                        globals.put(globalName, info);

                        // Also writes the description onto the prototype of the same name,
                        // creating a placeholder if needed. Whichever class is processed last
                        // decides the description.
                        prototype(info.name).description = info.value;
                    } else if ( prototype != null && FieldHelp.class.getName().equals(annotationType) ) {
                        // As with globals, the entry name is the constant's value.
                        String fieldName = (String)field.constantValue();
                        String description = elementValue(annotation, "value");
                        String longDescription = elementValue(annotation, "description");
                        Boolean isStatic = elementBooleanValue(annotation, "isStatic");

                        FieldInfo fieldInfo = new FieldInfo();
                        fieldInfo.name = fieldName;
                        fieldInfo.shortDescription = description;
                        fieldInfo.longDescription = longDescription;
                        fieldInfo.isStatic = isStatic != null ? isStatic : false;
                        fieldInfo.type = elementValue(annotation, "type");

                        prototype.fields.put(fieldInfo.name, fieldInfo);
                    } else if ( prototype != null && MethodHelp.class.getName().equals(annotationType)) {
                        MethodInfo method = new MethodInfo();
                        method.name = (String)field.constantValue();
                        method.shortDescription = elementValue(annotation, "value");
                        method.longDescription = elementValue(annotation, "description");
                        Boolean isStatic = elementBooleanValue(annotation, "isStatic");
                        method.isStatic = isStatic != null ? isStatic : false;
                        Boolean isMethodCall = elementBooleanValue(annotation, "isMethodCall");
                        method.isMethodCall = isMethodCall != null ? isMethodCall : false;
                        method.returns = elementValue(annotation, "returns");
                        method.returnType = elementValue(annotation, "returnType");

                        // The names come from splitting on commas without trimming, so "a, b"
                        // yields " b". Descriptions are paired by index, so `argDescriptions` must
                        // be present and at least as long as the name list.
                        String args = elementValue(annotation, "args");
                        if ( args != null ) {
                            String[] argNames = args.split(",");
                            String[] argDescriptions = elementStringArrayValue(annotation, "argDescriptions");
                            for ( int i = 0; i < argNames.length; ++i ) {
                                ArgInfo arg = new ArgInfo();
                                arg.name = argNames[i];
                                arg.description = argDescriptions[i];

                                method.args.add(arg);
                            }
                        }

                        // Methods with the same name replace each other, and the TreeMap lists
                        // them alphabetically.
                        prototype.methods.put(method.name, method);
                    }
                }
            }
        }

        // Placeholders that were only referred to (by GlobalHelp or a type) have `documented`
        // false and get no page.
        for ( PrototypeInfo prototype : prototypes.values() ) {
            if ( prototype.documented )
                documentPrototype(prototype);
        }

        // A global counts as a prototype when its name matches a documented prototype, and as a
        // field otherwise. These counts only decide whether each section heading is written.
        int nPrototypes = 0;
        int nFields = 0;
        for ( TableInfo gi : globals.values() ) {
            PrototypeInfo proto = prototypes.get(gi.name);
            if ( proto != null && proto.documented )
                ++nPrototypes;
            else
                ++nFields;
        }
        StringBuilder sb = new StringBuilder();
        if ( nPrototypes > 0 ) {
            sb.append("<h2>Prototypes</h2><dl>");
            for ( TableInfo gi : globals.values() ) {
                PrototypeInfo proto = prototypes.get(gi.name);
                if ( proto != null && proto.documented ) {
                    // A documented prototype that is not marked global gets a link to its page,
                    // described by the GlobalHelp value.
                    if ( !proto.global ) {
                        String globalTerm = String.format("<a href=\"%s\">%s</a>", uri(proto).getPath(), gi.name);
                        sb.append(String.format("<dt>%s</dt><dd>%s</dd>", globalTerm, gi.value));
                    }
                }
            }
            sb.append("</dl>");
        }
        if ( nFields > 0 ) {
            sb.append("<h2>Global Instances</h2><dl>");
            for ( TableInfo gi : globals.values() ) {
                boolean doWrite = false;
                PrototypeInfo proto = prototypes.get(gi.name);
                // Listed as an instance when no documented prototype has this name, or when that
                // prototype is flagged global.
                if ( proto == null || !proto.documented || proto.global) {
                    doWrite = true;
                }
                if ( doWrite ) {
                    final String term;
                    if ( Strings.isNullOrEmpty(gi.type) )
                        term = gi.name;
                    else
                        term = String.format("<a href=\"%1$s\">%2$s</a>", uri(prototypes.get(gi.type)), gi.name);
                    sb.append(String.format("<dt>%s</dt><dd>%s</dd>",
                                term,
                                gi.value));
                }
            }
            sb.append("</dl>");
        }

        // The index is overwritten on every run.
        PrintWriter w = new PrintWriter(new File(getOutputDir(), FILE_INDEX), Charsets.UTF_8.name());
        try {
            // The template's first `%s` receives the title and the second receives the generated
            // body.
            w.printf(TEMPLATE_GLOBALS, title, sb.toString());
            w.close();
        } finally {
            // Closing a second time does nothing to a closed PrintWriter. The `true` flag means an
            // IOException raised while closing is swallowed.
            Closeables.close(w, true);
        }
    }

    /**
     * The relative path `<name>.html` serves both as the link target and as the output file name,
     * which keeps links and files in step. A name that is not legal in a URI makes `URI.create`
     * throw IllegalArgumentException.
     */
    private static URI uri(PrototypeInfo prototype) {
        return URI.create(prototype.name + ".html");
    }

    /**
     * Builds a summary of fields and methods, each linked to an anchor, followed by detail
     * sections that carry those anchors.
     */
    private void documentPrototype(PrototypeInfo prototype) throws IOException {
        StringBuilder sb = new StringBuilder();
        sb.append(String.format("<p>%s</p>", prototype.description));

        // Counted first so that an empty group gets no heading.
        int nStatic = 0;
        int nInstance = 0;
        for ( FieldInfo fi : prototype.fields.values() ) {
            if ( fi.isStatic )
                ++nStatic;
            else
                ++nInstance;
        }
        if ( nStatic != 0 ) {
            sb.append("<h2>Static Fields</h2>");
            sb.append("<dl>");
            for ( FieldInfo fi : prototype.fields.values() ) {
                if ( fi.isStatic ) {
                    final String name;
                    // The `#name` link targets the `h3` id written under Field Detail.
                    String linkedName = String.format("<a href=\"#%1$s\">%1$s</a>", fi.name);
                    if ( Strings.isNullOrEmpty(fi.type) )
                        name = linkedName;
                    else
                        name = linkedName + " = " + typeContent(fi.type);
                    sb.append(String.format("<dt>%1$s</dt><dd>%2$s</dd>",
                            name,
                            htmlify(fi.shortDescription)));
                }
            }
            sb.append("</dl>");
        }
        if ( nInstance != 0 ) {
            sb.append("<h2>Instance Fields</h2>");
            sb.append("<dl>");
            for ( FieldInfo fi : prototype.fields.values() ) {
                if ( !fi.isStatic ) {
                    String linkedName = String.format("<a href=\"#%1$s\">%1$s</a>", fi.name);
                    sb.append(String.format("<dt>%1$s</dt><dd>%2$s</dd>",
                            Strings.isNullOrEmpty(fi.type) ? linkedName : linkedName + " = " + typeContent(fi.type),
                            htmlify(fi.shortDescription)));
                }
            }
            sb.append("</dl>");
        }

        // The field counts are saved here because `nStatic` and `nInstance` are reused below to
        // count methods.
        int nInstanceFields = nInstance;
        int nStaticFields = nStatic;

        nStatic = nInstance = 0;
        for ( MethodInfo method : prototype.methods.values() ) {
            if ( method.isStatic )
                ++nStatic;
            else
                ++nInstance;
        }

        if ( nStatic != 0 ) {
            sb.append("<h2>Static Methods</h2>");
            sb.append("<dl>");
            for ( MethodInfo method : prototype.methods.values() ) {
                // The method summary inserts `shortDescription` raw, without `htmlify`, so its
                // newlines are not turned into line breaks.
                if ( method.isStatic )
                sb.append(String.format("<dt><a href=\"#%1$s\">%1$s</a></dt><dd>%2$s</dd>",
                        method.name,
                        method.shortDescription));
            }
            sb.append("</dl>");
        }
        if ( nInstance != 0 ) {
            sb.append("<h2>Instance Methods</h2>");
            sb.append("<dl>");
            for ( MethodInfo method : prototype.methods.values() ) {
                if ( !method.isStatic )
                    sb.append(String.format("<dt><a href=\"#%1$s\">%1$s</a></dt><dd>%2$s</dd>",
                            method.name,
                            method.shortDescription));
            }
            sb.append("</dl>");
        }

        if ( (nInstanceFields + nStaticFields) > 0 ) {
            sb.append("<h2>Field Detail</h2>");
            // The detail section covers static and instance fields together in name order, using
            // the long description when one is present.
            for ( FieldInfo field : prototype.fields.values() ) {
                sb.append(String.format("<h3 id=\"%1$s\">%1$s</h3>", field.name));
                sb.append(String.format("<p>%s</p>", htmlify(field.longDescription != null ? field.longDescription : field.shortDescription)));
            }
        }
        if ( (nInstance+nStatic) > 0 ) {
            sb.append("<h2>Method Detail</h2>");
            for ( MethodInfo method : prototype.methods.values() ) {
                sb.append(String.format("<h3 id=\"%1$s\">%1$s</h3>", method.name));
                sb.append("<pre>");
                // Shows the call style, for example a method call named add with args a,b renders
                // as ":add(a, b)" and a non-call as ".add(a, b)".
                sb.append(method.isMethodCall ? ":" : ".");
                sb.append(method.name).append("(");
                // Argument names are taken through `Names.getName` on each ArgInfo.
                sb.append(Joiner.on(", ").join(Iterables.transform(method.args, Names.getName)));
                sb.append(")</pre>");
                sb.append(String.format("<p>%s</p>", method.shortDescription));
                if ( method.longDescription != null) {
                    sb.append("<p>").append(htmlify(method.longDescription)).append("</p>");
                }
                if ( method.args.size() > 0 ) {
                    sb.append("<h4>Parameters</h4><dl>");
                    for ( ArgInfo arg : method.args ) {
                        sb.append(String.format("<dt>%1$s</dt><dd>%2$s</dd>", arg.name, htmlify(arg.description)));
                    }
                    sb.append("</dl>");
                }
                // A Returns block is written only when `returns` is set. The return-type line
                // within it is optional.
                if ( method.returns != null ) {
                    sb.append("<h4>Returns</h4><p>");
                    if ( !Strings.isNullOrEmpty(method.returnType))
                        sb.append(String.format("<p>Return type: <span class=\"code\">%s</span></p>", typeContent(method.returnType)));
                    sb.append(htmlify(method.returns)).append("</p>");
                }
            }
        }

        // The file name comes from the same `uri` used for links, so index links resolve to the
        // written files.
        PrintWriter w = new PrintWriter(new File(getOutputDir(), uri(prototype).getPath()), Charsets.UTF_8.name());
        try {
            w.printf(TEMPLATE_PROTOTYPE, prototype.name, sb.toString());
            w.close();
        } finally {
            Closeables.close(w, true);
        }
    }

    /**
     * Lays text out as a table, with one row per newline-separated line and one cell per
     * tab-separated column. For example "a\tb\nc" gives two rows, holding cells a,b and cell c.
     */
    private static String htmlifyArgs(String text) {
        StringBuilder sb = new StringBuilder();
        sb.append("<table>");
        for ( String line : text.split("\n") ) {
            sb.append("<tr>");
            for ( String col : line.split("\t") ) {
                sb.append("<td>").append(col).append("</td>");
            }
            sb.append("</tr>");
        }
        sb.append("</table>");
        return sb.toString();
    }

    /**
     * Only newlines are turned into `<br>`, and other characters pass through as HTML. The text
     * must be non-null.
     */
    private static String htmlify(String text) {
        return text.replaceAll("\n", "<br>");
    }

    /**
     * This and the three helpers below look up an explicitly written element by name and return
     * null if it is absent. Each casts the raw value, so the element must have the expected type.
     */
    private static ClassDoc elementEnumValue(AnnotationDesc annotation, String elementName) {
        for ( AnnotationDesc.ElementValuePair evPair : annotation.elementValues() ) {
            if ( evPair.element().name().equals(elementName)) {
                // A class-literal element is reported as a javadoc type, which is cast to ClassDoc
                // so its enum constants can be read.
                return (ClassDoc)evPair.value().value();
            }
        }
        return null;
    }

    private static String elementValue(AnnotationDesc annotation, String elementName) {
        for ( AnnotationDesc.ElementValuePair evPair : annotation.elementValues() ) {
            if ( evPair.element().name().equals(elementName)) {
                return (String)evPair.value().value();
            }
        }
        return null;
    }

    private static Boolean elementBooleanValue(AnnotationDesc annotation, String elementName) {
        for ( AnnotationDesc.ElementValuePair evPair : annotation.elementValues() ) {
            if ( evPair.element().name().equals(elementName)) {
                return (Boolean)evPair.value().value();
            }
        }
        return null;
    }

    private static String[] elementStringArrayValue(AnnotationDesc annotation, String elementName) {
        for ( AnnotationDesc.ElementValuePair evPair : annotation.elementValues() ) {
            if ( evPair.element().name().equals(elementName)) {
                // An array element arrives as AnnotationValue wrappers, and each one is unwrapped
                // and cast to String.
                AnnotationValue[] values = (AnnotationValue[])evPair.value().value();
                String[] ss = new String[values.length];
                for ( int i = 0; i < values.length; ++i ) {
                    ss[i] = (String)values[i].value();
                }
                return ss;
            }
        }
        return null;
    }

    /**
     * Every option is scanned, so when `-d` is given more than once the last one wins. Without
     * `-d`, output goes to the current directory.
     */
    private File getOutputDir() {
        if (outputDir == null) {
            for (String[] option : doc.options()) {
                if (option.length > 0)
                    switch (option[0]) {
                        case "-d":
                            if (option.length >= 2)
                                outputDir = new File(option[1]);
                            break;
                    }
            }
            if (outputDir == null)
                outputDir = new File(".");
        }
        return outputDir;
    }

    /**
     * Prints the message and then throws. Because `document` catches only IOException, this aborts
     * the whole run.
     */
    private void error(String format, String... args) {
        String message = String.format(format, (Object[])args);
        System.err.printf(message + "\n");

        throw new RuntimeException(message);
    }


    /**
     * One MethodHelp entry. `name` is the constant's value, and `args` keeps declaration order for
     * the signature and the parameter list.
     */
    private static class MethodInfo implements HasName {
        @Override
        public String getName() {
        return name;
    }

        public String name;
        public String shortDescription;
        public String returns;
        public String returnType;
        public boolean isStatic;
        public boolean isMethodCall;
        public String longDescription;

        public List<ArgInfo> args = new ArrayList<>();
    }

    /**
     * One method parameter, built from a comma-split `args` entry and the `argDescriptions` entry
     * at the same index.
     */
    private static class ArgInfo implements HasName {
        public String name;
        public String description;
        @Override
        public String getName() {
            return name;
        }
    }

    /**
     * One prototype field, taken from either a FieldHelp or an enum constant. `type` is optional
     * and, when set, becomes a link through `typeContent`.
     */
    private static class FieldInfo implements HasName {
        @Override
        public String getName() {
            return name;
        }

        public String name;
        public String shortDescription;
        public String longDescription;
        public boolean isStatic;

        public String type;
    }

    /**
     * `documented` is set only by PrototypeHelp or EnumHelp, and it controls whether a page is
     * written. `global` moves the prototype from the index's Prototypes section to Global
     * Instances.
     */
    private static class PrototypeInfo implements HasName {
        @Override
        public String getName() {
            return name;
        }

        public String name;
        public String description;
        public boolean documented;
        public boolean global;

        public final Map<String, FieldInfo> fields = new TreeMap<>();
        public final Map<String, MethodInfo> methods = new TreeMap<>();
    }

    /**
     * One GlobalHelp entry: `name` is the constant's value, `value` is its description, and `type`
     * optionally names a prototype to link to.
     */
    private static class TableInfo implements HasName {
        @Override
        public String getName() {
            return name;
        }

        public String name;
        public String value;
        public String type;
    }
}
