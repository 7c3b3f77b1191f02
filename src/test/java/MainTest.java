import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import parser.Parser;
import parser.Syntax;

/**
 * Tests the program's jobs through Main and Parser as the program joins them.
 */
public class MainTest {

    /** Writes the grammar in UTF-8 into a new temporary file. */
    private static File file(String grammar) throws Exception {
        return file(grammar, "UTF-8");
    }

    /** Writes the grammar in the encoding into a new temporary file. */
    private static File file(String grammar, String encoding) throws Exception {
        File file = File.createTempFile("grammar", ".g");
        file.deleteOnExit();
        Writer writer = new OutputStreamWriter(new FileOutputStream(file), encoding);
        writer.write(grammar);
        writer.close();
        return file;
    }

    /** Runs main and returns what it wrote to standard output and error. */
    private static String run(String[] args) {
        PrintStream out = System.out;
        PrintStream err = System.err;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        System.setOut(new PrintStream(bytes, true));
        System.setErr(new PrintStream(bytes, true));
        try {
            Main.main(args);
        } finally {
            System.setOut(out);
            System.setErr(err);
        }
        return bytes.toString();
    }

    /** Returns the text of the page's pre element, decoded. */
    private static String pre(String page) {
        return decode(page.substring(page.indexOf("<pre>") + 6, page.indexOf("</pre>")));
    }

    /** Returns the HTML with its tags stripped and its character references decoded. */
    private static String decode(String html) {
        String[] parts = html.replaceAll("<[^>]*>", "").split("&#");
        StringBuffer result = new StringBuffer(parts[0]);
        for (int i = 1; i < parts.length; i++) {
            int end = parts[i].indexOf(';');
            result.append((char) Integer.parseInt(parts[i].substring(0, end))).append(parts[i].substring(end + 1));
        }
        return result.toString();
    }

    /** Returns the production lines of the page that main writes for the grammar. */
    private static String productions(String grammar) throws Exception {
        return pre(run(new String[] {file(grammar).getPath()}));
    }

    /** Returns the message of the ParseException that the grammar raises, less the file name. */
    private static String error(String grammar) throws Exception {
        File file = file(grammar);
        try {
            new Main(file, "UTF-8");
        } catch (Syntax.ParseException x) {
            return x.getMessage().substring(file.getPath().length());
        }
        fail();
        return null;
    }

    /** main writes the page with one line per production, an inline type after its holder. */
    @Test
    public void convertsGrammarFile() throws Exception {
        File file = file("abstract E ::= S | A ;\nS ::= A ++ \"+\" ;\nA = \"a\" | { B ::= \"b\" ; } ;\n");
        String page = run(new String[] {file.getPath()});
        assertTrue(page.indexOf("<title>" + file.getName().replaceAll("\\.", "&#46;") + "</title>") > 0);
        assertTrue(page.indexOf("function highlightTarget(element)") > 0);
        assertEquals("S ::= A ( \"+\" A )*\nA ::= \"a\" | B\nB ::= \"b\"\n", pre(page));
    }

    /** main with a wrong argument count prints the usage line. */
    @Test
    public void printsUsage() {
        assertTrue(run(new String[0]).startsWith("usage: "));
    }

    /** main prints the stack trace of a missing file or a syntax error. */
    @Test
    public void printsErrors() throws Exception {
        assertTrue(run(new String[] {"missing.g"}).startsWith("java.io.FileNotFoundException: missing.g"));
        File file = file("A ::= B");
        assertTrue(run(new String[] {file.getPath()}).startsWith("parser.Syntax$ParseException: " + file.getPath() + ":1:8: "));
    }

    /** get returns one production, read in the given encoding. */
    @Test
    public void getsOneProduction() throws Exception {
        Main main = new Main(file("Gr\u00f6\u00dfe ::= \"\u00e4\" Wert ;", "UTF-16"), "UTF-16");
        assertEquals("Gr\u00f6\u00dfe ::= \"\u00e4\" Wert", decode(main.get("Gr\u00f6\u00dfe")));
    }

    /** parseRoot returns the tree, which visitAll walks depth first. */
    @Test
    public void walksSyntaxTree() throws Exception {
        final List names = new ArrayList();
        Syntax.Root root = new Parser().parseRoot(file("A ::= B | { C ::= \"c\" ; } ; D = E ;"), null);
        new Syntax.Visitor() {
            protected void visit(Syntax.Node node) {
                if (node instanceof Syntax.Definition) {
                    names.add(((Syntax.Definition) node).identifier().getImage());
                }
            }
        }.visitAll(root);
        assertEquals("[A, C, D]", names.toString());
    }

    /** Optional alternatives keep their bars; separated lists, labels, restrictions and embedding are rewritten. */
    @Test
    public void rendersOptionalsAndRewrites() throws Exception {
        assertEquals("O ::= ( V | N )?\nL ::= ( I ( \",\" I )* )?\nI ::= K\nW ::= I M\n",
            productions("O ::= ( V | N | ) ; L ::= { I ::= K ; } ** \",\" ; W ::= l:I - \"x\" < M > ;"));
    }

    /** Comments are skipped and Unicode escapes translated, but not after an odd run of backslashes. */
    @Test
    public void readsCommentsAndEscapes() throws Exception {
        assertEquals("A ::= B \"\\\"\"\n", productions("// A ::= C ;\nA ::= /* C */ \\u0042 \"\\\"\" ;"));
        assertEquals(":1:7: unknown token \\", error("A ::= \\\\u00g1 ;"));
    }

    /** Errors say where, with tabs to the next multiple of 8, and what. */
    @Test
    public void reportsWhereAndWhat() throws Exception {
        assertEquals(":2:16: expected an identifier but found ;", error("A ::=\tB ;\r\n\tC ::= ;;"));
        assertEquals(":1:7: The 1th letter \\ua7 of the token a\u00a7b cannot be used.", error("A ::= a\u00a7b ;"));
        assertEquals(":1:9: malformed Unicode escape \\u00", error("A ::= B \\u00g1 ;"));
    }
}
