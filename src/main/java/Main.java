import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import parser.Parser;
import parser.Syntax;

/**
 * The main class.
 * This is the facade class. The method <code>main</code> reads a notavacc source
 * for an BNF specification and writes HTML source that shows the syntax
 * definition for the BNF specification.
 */
public class Main {

    /**
     * The mapping from the name to the HTML source fragment.
     */
    private final Map nameToHTML = new LinkedHashMap();

    /**
     * A tiny helper method to convert any array into the type List.
     */
    public static List list(Object[] array) {
        return Arrays.asList(array);
    }

    /**
     * A tiny helper method that returns the given list unchanged.
     */
    public static List list(List list) {
        return list;
    }

    /**
     * Returns the HTML source for the syntax production with the given name.
     */
    public String get(String name) {
        return (String) nameToHTML.get(name);
    }

    /**
     * Generate HTML source from the notavacc source.
     * Uses the encoding to translate bytes into characters.
     */
    public Main(File input, String encoding) throws Exception {
        this(input, null, encoding);
    }

    /**
     * Generate HTML source from the notavacc source.
     * Uses the encoding to translate bytes into characters.
     * If the PrintWriter <code>output</code> is not null, then generate
     * the source which is parsable for an HTML parser.
     */
    public Main(File input, PrintWriter output, String encoding) throws Exception {
        final Syntax.Root root = new Parser().parseRoot(input, encoding);
        new Syntax.Visitor() {
            protected void visit(Syntax.Node node) {
                if (node instanceof Syntax.TypeDefinition) {
                    Syntax.TypeDefinition def = (Syntax.TypeDefinition) node;
                    // Abstract type definitions get neither a production line nor an anchor.
                    if (def.abstractKeyword() == null) {
                        pick(def, def.expression());
                    }
                } else if (node instanceof Syntax.AliasDefinition) {
                    Syntax.AliasDefinition def = (Syntax.AliasDefinition) node;
                    pick(def, def.expression());
                }
            }
            public void pick(Syntax.Definition def, Syntax.Expression expression) {
                String name = def.identifier().getImage();
                String html = getHTML(name, expression);
                nameToHTML.put(name, html);
            }
        }.visitAll(root);
        // Parsing and collecting run even without output, so get() works after the two-argument
        // constructor too.
        if (output != null) {
            output.println("<!doctype html public \"-//W3C//DTD HTML 4.01 Transitional//EN\">");
            output.println("<html>");
            output.println("<head>");
            output.println("<meta http-equiv='Content-Script-Type' content='text/javascript'>");
            // The file name is encoded like every other text so it cannot break the markup.
            output.println("<title>" + encode(input.getName()) + "</title>");
            printScript(output);
            output.println("</head>");
            output.println("<body>");
            output.println("<pre>");
            printProductions(output);
            output.println("</pre>");
            output.println("</body></html>");
            output.flush();
        }
    }
    
    /**
     * Writes the <script> part of the HTML page into the PrintWriter 
     * <code>output</code>.
     */
    public void printScript(PrintWriter output) throws Exception {
        output.println("<script type='text/javascript'><!--");
        // getTarget resolves targets only through document.all; otherwise it returns null and both
        // handlers do nothing. oldDecoration is a single shared variable, so a decoration is
        // restored correctly only when each mouse-over is followed by its own mouse-out.
        output.println(""
        + "var oldDecoration = \"none\";\n"
        + "function getTarget(element) {\n"
        + "  if (document.all) {\n"
        + "    var id = null;\n"
        + "    if (element.href != null) {\n"
        + "      id = element.href;\n"
        + "      var index = id.indexOf(\"#\");\n"
        + "      if (index < 0)\n"
        + "        id = null;\n"
        + "      else\n"
        + "        id = id.substring(index + 1);\n"
        + "    }\n"
        + "    if (id != null) {\n"
        + "      var target = document.all.item(id, 0);\n"
        + "      if (target != null) {\n"
        + "        return target;\n"
        + "      }\n"
        + "    }\n"
        + "  }\n"
        + "  return null;\n"
        + "}\n"
        + "function highlightTarget(element) {\n"
        + "  var target = getTarget(element);\n"
        + "  if (target != null) {\n"
        + "    oldDecoration = target.style.textDecoration;\n"
        + "    target.style.textDecoration = \"underline\";\n"
        + "  }\n"
        + "}\n"
        + "function unhighlightTarget(element) {\n"
        + "  var target = getTarget(element);\n"
        + "  if (target != null) {\n"
        + "    target.style.textDecoration = oldDecoration;\n"
        + "  }\n"
        + "}\n");
        output.println("//--></script>");
        output.flush();
    }

    /**
     * Writes the production rules into the PrintWriter 
     * <code>output</code>.
     */
    public void printProductions(PrintWriter output) throws Exception {
        Iterator iterator = nameToHTML.values().iterator();
        while (iterator.hasNext()) {
            String html = (String) iterator.next();
            output.println(html);
        }
        output.flush();
    }

    /**
     * Generate HTML source for a name and a syntax expression.
     */
    public static String getHTML(String name, Syntax.Expression expression) {
        StringBuffer result = new StringBuffer();
        // The id and the name both hold "syntax:" plus the encoded name. That is exactly the
        // fragment written by each identifier link, so both the link and getTarget in the script
        // find this anchor.
        result.append("<a id='syntax:" + encode(name) + "' name='syntax:" + encode(name) + "' class='syntax'>");
        result.append(encode(name));
        result.append("</a>");
        result.append(" ");
        result.append("::=");
        result.append(" ");
        getHTML(result, 0, expression);
        return result.toString();
    }

    /**
     * Generate HTML source for the syntax and add the source code to the 
     * <code>buffer</code>. The indicator <code>level</code> tells the context
     * the expression is written in: 0 for an alternative, 1 for an element
     * of a sequence, 2 for the operand of a postfix operator. It decides
     * which expressions need be enclosed in parentheses.
     */
    private static void getHTML(StringBuffer buffer, int level, Syntax.Expression expression) {
        if (expression instanceof Syntax.IdentifierExpression) {
            Syntax.IdentifierExpression exp = (Syntax.IdentifierExpression) expression;
            String name = exp.name().identifier().getImage();
            buffer.append("<a href='#syntax:" + encode(name) + "' class='syntax' onMouseOver='highlightTarget(this)' onMouseOut='unhighlightTarget(this)'>");
            buffer.append(encode(name));
            buffer.append("</a>");
            return;
        }
        if (expression instanceof Syntax.StringExpression) {
            Syntax.StringExpression exp = (Syntax.StringExpression) expression;
            buffer.append(encode(exp.string().token().getOriginalImage()));
            return;
        }
        if (expression instanceof Syntax.PlusExpression) {
            Syntax.PlusExpression exp = (Syntax.PlusExpression) expression;
            if (level > 2) {
                buffer.append("( ");
            }
            getHTML(buffer, 2, exp.operand());
            buffer.append(encode("+"));
            if (level > 2) {
                buffer.append(" )");
            }
            return;
        }
        // Only alternatives with at least one empty sequence are handled here, and they print with
        // a postfix "?" or "*". Alternatives with no empty operand fall through to the general
        // case below. The separated-list rewrite in Parser always produces this shape.
        if (expression instanceof Syntax.SelectiveExpression) {
            Syntax.SelectiveExpression exp = (Syntax.SelectiveExpression) expression;
            boolean hitsEmpty = false;
            List nonemptyOperands = new ArrayList(list(exp.operands()).size());
            Iterator operandIterator = list(exp.operands()).iterator();
            while (operandIterator.hasNext()) {
                Syntax.Expression operand = (Syntax.Expression) operandIterator.next();
                boolean empty = false;
                if (operand instanceof Syntax.SequentialExpression) {
                    if (list(((Syntax.SequentialExpression) operand).operands()).isEmpty()) {
                        empty = true;
                    }
                }
                if (empty) {
                    hitsEmpty = true;
                } else {
                    nonemptyOperands.add(operand);
                }
            }
            if (hitsEmpty) {
                // When every alternative is empty, nothing is written at all.
                if (nonemptyOperands.isEmpty()) {
                    return;
                }
                // With exactly one non-empty alternative beside the empty one, a plus operand x
                // prints as "x*" and anything else as "x?". For example, ( sep a )+ | empty prints
                // as ( sep a )*.
                if (nonemptyOperands.size() == 1) {
                    Syntax.Expression operand = (Syntax.Expression) nonemptyOperands.get(0); 
                    if (operand instanceof Syntax.PlusExpression) {
                        Syntax.PlusExpression pex = (Syntax.PlusExpression) operand;
                        if (level > 2) {
                            buffer.append("( ");
                        }
                        getHTML(buffer, 2, pex.operand());
                        buffer.append(encode("*"));
                        if (level > 2) {
                            buffer.append(" )");
                        }
                    } else {
                        getHTML(buffer, 2, operand);
                        buffer.append(encode("?"));
                    }
                    return;
                } else {
                    buffer.append("( ");
                    Iterator nonemptyIterator = nonemptyOperands.iterator();
                    while (nonemptyIterator.hasNext()) {
                        Syntax.Expression operand = (Syntax.Expression) nonemptyIterator.next();
                        getHTML(buffer, 1, operand);
                        if (nonemptyIterator.hasNext()) {
                            buffer.append(" | ");
                        }
                    }
                    buffer.append(" )");
                    buffer.append(encode("?"));
                }
                return;
            }
        }
        if (expression instanceof Syntax.SequentialExpression) {
            Syntax.SequentialExpression exp = (Syntax.SequentialExpression) expression;
            // An empty sequence prints nothing, so a production with an empty body reads "name ::=
            // ".
            if (list(exp.operands()).isEmpty()) {
                return;
            }
            // A single operand inherits the caller's level, so a wrapper that shows nothing of its
            // own adds no parentheses.
            if (list(exp.operands()).size() == 1) {
                getHTML(buffer, level, (Syntax.Expression) list(exp.operands()).get(0));
                return;
            }
            // A sequence of two or more needs parentheses only as a postfix operand (level 2), as
            // in ( a b )+. Inside another sequence or an alternative it needs none.
            if (level > 1) {
                buffer.append("( ");
            }
            Iterator operandIterator = list(exp.operands()).iterator();
            while (operandIterator.hasNext()) {
                Syntax.Expression operand = (Syntax.Expression) operandIterator.next();
                getHTML(buffer, 1, operand);
                if (operandIterator.hasNext()) {
                    buffer.append(" ");
                }
            }
            if (level > 1) {
                buffer.append(" )");
            }
            return;
        }
        if (expression instanceof Syntax.SelectiveExpression) {
            Syntax.SelectiveExpression exp = (Syntax.SelectiveExpression) expression;
            if (list(exp.operands()).isEmpty()) {
                return;
            }
            if (list(exp.operands()).size() == 1) {
                getHTML(buffer, level, (Syntax.Expression) list(exp.operands()).get(0));
                return;
            }
            // Alternatives bind loosest, so any context above 0 needs parentheses; a | b inside a
            // sequence prints as x ( a | b ) y.
            if (level > 0) {
                buffer.append("( ");
            }
            Iterator operandIterator = list(exp.operands()).iterator();
            while (operandIterator.hasNext()) {
                Syntax.Expression operand = (Syntax.Expression) operandIterator.next();
                getHTML(buffer, 0, operand);
                if (operandIterator.hasNext()) {
                    buffer.append(" | ");
                }
            }
            if (level > 0) {
                buffer.append(" )");
            }
            return;
        }
        // Reached by any expression kind not matched above.
        throw new AssertionError();
    }

    /**
     * A help method to translate any character into a representation that
     * can directly be used in HTML text. ASCII letters, digits and the
     * underscore are kept; every other character is replaced by a numeric
     * character reference.
     */
    private static String encode(String image) {
        // Each character outside [A-Za-z0-9_] becomes its decimal UTF-16 code; for example, "a-b"
        // becomes "a&#45;b" and "+" becomes "&#43;". An empty string stays empty.
        StringBuffer result = new StringBuffer();
        for (int i = 0; i < image.length(); i++) {
            char ch = image.charAt(i);
            if (('a' <= ch) && (ch <= 'z') || ('A' <= ch) && (ch <= 'Z') || ('0' <= ch) && (ch <= '9')) {
                result.append(ch);
            } else {
                if (ch == '_') {
                    result.append(ch);
                } else {
                    result.append("&#" + ((int) ch) + ";");
                }
            }
        }
        return result.toString();
    }

    /**
     * The central method that reads and notavacc source and prints the 
     * corresponding HTML source.
     */
    public static void main(String[] args) {
        try {
            // A wrong argument count prints the usage line and returns normally.
            if (args.length != 1) {
                System.out.println("usage: notavacc2html < file>");
            } else {
                PrintWriter output = new PrintWriter(new BufferedWriter(new OutputStreamWriter(System.out)));
                try {
                    new Main(new File(args[0]), output, null);
                } finally {
                    // close flushes the buffered text first. PrintWriter does not throw on write
                    // errors, so checkError is the only sign that writing failed, and the
                    // IOException raised here is reported by the catch below. If the constructor
                    // has already thrown, this exception replaces the earlier one.
                    output.close();
                    if (output.checkError()) {
                        throw new IOException();
                    }
                }
            }
        } catch (Exception x) {
            x.printStackTrace();
        }
        
    }

}
