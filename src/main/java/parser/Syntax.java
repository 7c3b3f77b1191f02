package parser;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * The parser framework and the syntax tree of the grammar language.
 * It reads a grammar file by recursive descent, builds every node through
 * the hook <code>createNode</code> and returns the root of the tree.
 */
public class Syntax {

    // The symbol ids of the tokens; the marks follow IDENTIFIER in the order of MARKS.
    private static final int ERROR = 0, END = 1, ABSTRACT = 2, STRING = 3, IDENTIFIER = 4;
    private static final List MARKS = Arrays.asList(new String[] {
        "::=", "=", ";", "|", ":", "++", "**", "-", "+", "(", ")", "{", "}", "<", ">"});

    // The symbol ids of the nodes.
    private static final int ROOT = 78, TYPE_DEFINITION = 79, ALIAS_DEFINITION = 80,
        SELECTIVE_EXPRESSION = 81, SEQUENTIAL_EXPRESSION = 82, LABELED_EXPRESSION = 83,
        ONE_OR_MORE_SEPARATED_EXPRESSION = 84, ZERO_OR_MORE_SEPARATED_EXPRESSION = 85,
        RESTRICTOR_EXPRESSION = 86, PLUS_EXPRESSION = 87, IDENTIFIER_EXPRESSION = 88, SYMBOL_NAME = 89,
        STRING_EXPRESSION = 90, STRING_LITERAL = 91, INLINE_EXPRESSION = 92, EMBED_EXPRESSION = 93;

    /** The lexical analyzer of the source being parsed. */
    private LexicalAnalyzer lexer;

    /** The tokens read ahead and not taken yet. */
    private final List lookahead = new LinkedList();

    /**
     * Reads the file, decodes it with the encoding (null: the platform's)
     * and returns the root of its syntax tree.
     */
    public Root parseRoot(File file, String encoding) throws IOException, ParseException {
        DataInputStream in = new DataInputStream(new FileInputStream(file));
        byte[] bytes = new byte[(int) file.length()];
        try {
            in.readFully(bytes);
        } finally {
            in.close();
        }
        String text = encoding == null ? new String(bytes) : new String(bytes, encoding);
        lexer = createLexicalAnalyzer(file.getPath(), text, 8);
        lookahead.clear();
        List definitions = new ArrayList();
        while (!at(0, END)) {
            definitions.add(parseDefinition(false));
        }
        return (Root) createNode(ROOT, parameters("definitions", definitions));
    }

    /**
     * The hook that builds every node from its parts; the parent gets what
     * it returns.
     */
    protected Node createNode(int symbolID, NodeInitializationParameters parameters) {
        return createNode(symbolID, parameters, true);
    }

    /**
     * Builds the Default class of the node symbol. The boolean only marks
     * this overload of the framework.
     */
    protected Node createNode(int symbolID, NodeInitializationParameters parameters, boolean overload) {
        switch (symbolID) {
          case ROOT: return new Default.Root(parameters, overload);
          case TYPE_DEFINITION: return new Default.TypeDefinition(parameters, overload);
          case ALIAS_DEFINITION: return new Default.AliasDefinition(parameters, overload);
          case SELECTIVE_EXPRESSION: return new Default.SelectiveExpression(parameters, overload);
          case SEQUENTIAL_EXPRESSION: return new Default.SequentialExpression(parameters, overload);
          case LABELED_EXPRESSION: return new Default.LabeledExpression(parameters, overload);
          case ONE_OR_MORE_SEPARATED_EXPRESSION: return new Default.OneOrMoreSeparatedExpression(parameters, overload);
          case ZERO_OR_MORE_SEPARATED_EXPRESSION: return new Default.ZeroOrMoreSeparatedExpression(parameters, overload);
          case RESTRICTOR_EXPRESSION: return new Default.RestrictorExpression(parameters, overload);
          case PLUS_EXPRESSION: return new Default.PlusExpression(parameters, overload);
          case IDENTIFIER_EXPRESSION: return new Default.IdentifierExpression(parameters, overload);
          case SYMBOL_NAME: return new Default.SymbolName(parameters, overload);
          case STRING_EXPRESSION: return new Default.StringExpression(parameters, overload);
          case STRING_LITERAL: return new Default.StringLiteral(parameters, overload);
          case INLINE_EXPRESSION: return new Default.InlineExpression(parameters, overload);
          case EMBED_EXPRESSION: return new Default.EmbedExpression(parameters, overload);
        }
        throw new IllegalArgumentException(String.valueOf(symbolID));
    }

    /** Returns the lexical analyzer that reads the text. */
    protected LexicalAnalyzer createLexicalAnalyzer(String sourceName, CharSequence text, int tabStop) throws ParseException {
        return new Default.LexicalAnalyzer(sourceName, text, tabStop);
    }

    /** Returns new parameters that hold the part under the label. */
    private static NodeInitializationParameters parameters(String label, Object part) {
        NodeInitializationParameters parameters = new NodeInitializationParameters(new ArrayList());
        parameters.put(label, part);
        return parameters;
    }

    /** Parses a type definition, or an alias definition unless <code>typeOnly</code>. */
    private Node parseDefinition(boolean typeOnly) throws ParseException {
        NodeInitializationParameters parameters = parameters("abstractKeyword", at(0, ABSTRACT) ? take(ABSTRACT) : null);
        parameters.put("identifier", take(IDENTIFIER));
        boolean alias = !typeOnly && parameters.get("abstractKeyword") == null && at(0, mark("="));
        take(mark(alias ? "=" : "::="));
        parameters.put("expression", closed(parseExpression(), ";"));
        return createNode(alias ? ALIAS_DEFINITION : TYPE_DEFINITION, parameters);
    }

    /** Parses alternatives, which always make a selective expression. */
    private Node parseExpression() throws ParseException {
        List operands = new ArrayList();
        do {
            List elements = new ArrayList();
            while (at(0, IDENTIFIER) || at(0, STRING) || at(0, mark("(")) || at(0, mark("{")) || at(0, mark("<"))) {
                elements.add(parseElement());
            }
            operands.add(createNode(SEQUENTIAL_EXPRESSION, parameters("operands", elements)));
        } while (accept("|"));
        return createNode(SELECTIVE_EXPRESSION, parameters("operands", operands));
    }

    /** Parses a labeled, separated-list or restrictor expression, or a postfix one. */
    private Node parseElement() throws ParseException {
        if (at(0, IDENTIFIER) && at(1, mark(":"))) {
            NodeInitializationParameters parameters = parameters("label", take(IDENTIFIER));
            take(mark(":"));
            parameters.put("operand", parseElement());
            return createNode(LABELED_EXPRESSION, parameters);
        }
        Node operand = parsePostfix();
        if (accept("-")) {
            NodeInitializationParameters parameters = parameters("operand", operand);
            parameters.put("restriction", parsePostfix());
            return createNode(RESTRICTOR_EXPRESSION, parameters);
        }
        boolean oneOrMore = at(0, mark("++"));
        if (!oneOrMore && !at(0, mark("**"))) {
            return operand;
        }
        NodeInitializationParameters parameters = parameters("operand1", operand);
        parameters.put("mark", take(peek(0).getSymbolID()));
        parameters.put("operand2", parsePostfix());
        return createNode(oneOrMore ? ONE_OR_MORE_SEPARATED_EXPRESSION : ZERO_OR_MORE_SEPARATED_EXPRESSION, parameters);
    }

    /** Parses a primary expression followed by any number of "+". */
    private Node parsePostfix() throws ParseException {
        Node result = parsePrimary();
        while (at(0, mark("+"))) {
            NodeInitializationParameters parameters = parameters("operand", result);
            parameters.put("mark", take(mark("+")));
            result = createNode(PLUS_EXPRESSION, parameters);
        }
        return result;
    }

    /**
     * Parses an identifier, a string, a parenthesized expression, an inline
     * type definition or an embedded expression.
     */
    private Node parsePrimary() throws ParseException {
        if (at(0, IDENTIFIER)) {
            Node name = createNode(SYMBOL_NAME, parameters("identifier", take(IDENTIFIER)));
            return createNode(IDENTIFIER_EXPRESSION, parameters("name", name));
        }
        if (at(0, STRING)) {
            Node string = createNode(STRING_LITERAL, parameters("token", take(STRING)));
            return createNode(STRING_EXPRESSION, parameters("string", string));
        }
        if (accept("(")) {
            return closed(parseExpression(), ")");
        }
        if (accept("{")) {
            return createNode(INLINE_EXPRESSION, parameters("typeDefinition", closed(parseDefinition(true), "}")));
        }
        if (accept("<")) {
            return createNode(EMBED_EXPRESSION, parameters("operand", closed(parseExpression(), ">")));
        }
        throw expected("an expression");
    }

    /** Takes the closing mark and returns the node before it. */
    private Node closed(Node node, String mark) throws ParseException {
        take(mark(mark));
        return node;
    }

    /** Returns the symbol id of the mark. */
    private static int mark(String mark) {
        return IDENTIFIER + 1 + MARKS.indexOf(mark);
    }

    /** Returns the k-th token ahead, counted from 0. */
    private Token peek(int k) throws ParseException {
        while (lookahead.size() <= k) {
            lookahead.add(lexer.next());
        }
        return (Token) lookahead.get(k);
    }

    /** Tells whether the k-th token ahead has the symbol id. */
    private boolean at(int k, int symbolID) throws ParseException {
        return peek(k).getSymbolID() == symbolID;
    }

    /** Takes the next token, which must have the symbol id. */
    private Token take(int symbolID) throws ParseException {
        if (!at(0, symbolID)) {
            throw expected(symbolID == IDENTIFIER ? "an identifier" : (String) MARKS.get(symbolID - IDENTIFIER - 1));
        }
        return (Token) lookahead.remove(0);
    }

    /** Takes the next token if it is the mark, and tells whether it was. */
    private boolean accept(String mark) throws ParseException {
        boolean found = at(0, mark(mark));
        if (found) {
            take(mark(mark));
        }
        return found;
    }

    /** Returns the exception that tells what was expected and what came. */
    private ParseException expected(String what) throws ParseException {
        Token token = peek(0);
        String found = token.getSymbolID() == END ? "the end of input" : token.toString();
        return new ParseException("expected " + what + " but found " + found, token);
    }

    /** A token: its symbol id, its text and its place in the source. */
    public static class Token {

        private final int symbolID;
        private final String image;
        private final Default.LexicalAnalyzer lexer;
        private final int start;
        private final int end;

        Token(int symbolID, String image, Default.LexicalAnalyzer lexer, int start, int end) {
            this.symbolID = symbolID;
            this.image = image;
            this.lexer = lexer;
            this.start = start;
            this.end = end;
        }

        /** Returns the symbol id of the token's kind. */
        public int getSymbolID() {
            return symbolID;
        }

        /** Returns the text, with Unicode escapes translated where the lexer does. */
        public String getImage() {
            return image;
        }

        /** Returns the text as it stands in the source. */
        public String getOriginalImage() {
            return lexer.text.subSequence(start, end).toString();
        }

        /** Returns source:line:column, where a tab moves the column to the next tab stop. */
        private String place() {
            int line = 1;
            int column = 1;
            for (int i = 0; i < start; i++) {
                char c = lexer.text.charAt(i);
                if (c == '\t') {
                    column = ((column - 1) / lexer.tabStop + 1) * lexer.tabStop + 1;
                } else if (c == '\r' || c == '\n' && (i == 0 || lexer.text.charAt(i - 1) != '\r')) {
                    line++;
                    column = 1;
                } else if (c != '\n') {
                    column++;
                }
            }
            return lexer.sourceName + ":" + line + ":" + column;
        }

        public String toString() {
            return image;
        }
    }

    /** An error in the source, at the place of a token. */
    public static class ParseException extends Exception {

        /** Its message reads <code>source:line:column: message</code>. */
        public ParseException(String message, Token token) {
            super(token.place() + ": " + message);
        }
    }

    /** The source of the tokens. */
    public interface LexicalAnalyzer {
        /** Returns the next token; at the end, the end-of-input token. */
        Token next() throws ParseException;
    }

    /**
     * What the parser hands <code>createNode</code> for one node: its
     * child nodes in source order and its parts by label.
     */
    public static class NodeInitializationParameters {

        private final List children;
        private final Map parts = new HashMap();

        NodeInitializationParameters(List children) {
            this.children = children;
        }

        /** Puts the part under the label; a node, or a list's nodes, become the next children. */
        private void put(String label, Object part) {
            if (part instanceof Node) {
                children.add(part);
            } else if (part instanceof List) {
                children.addAll((List) part);
            }
            parts.put(label, part);
        }

        /** Returns the part under the label, or null. */
        private Object get(String label) {
            return parts.get(label);
        }
    }

    /**
     * Walks a tree: <code>visitAll</code> visits a node, then each of its
     * children in source order, depth first.
     */
    public abstract static class Visitor {

        /** Visits one node. */
        protected abstract void visit(Node node);

        /** Visits the node and all nodes below it. */
        public void visitAll(Node node) {
            visit(node);
            Iterator iterator = node.children().iterator();
            while (iterator.hasNext()) {
                visitAll((Node) iterator.next());
            }
        }
    }

    /** A node of the syntax tree. */
    public interface Node {
        /** Returns the child nodes in source order. */
        List children();
    }

    /** The whole source, whose children are its definitions. */
    public interface Root extends Node {
    }

    /** A type or alias definition. */
    public interface Definition extends Node {
        /** Returns the defined name. */
        Token identifier();
    }

    /** A type definition, abstract or not. */
    public interface TypeDefinition extends Definition {
        /** Returns the keyword "abstract", or null. */
        Token abstractKeyword();

        /** Returns the defining expression. */
        Expression expression();
    }

    /** An alias definition. */
    public interface AliasDefinition extends Definition {
        /** Returns the defining expression. */
        Expression expression();
    }

    /** An expression. */
    public interface Expression extends Node {
    }

    /** The name of a symbol. */
    public interface SymbolName extends Node {
        /** Returns the identifier. */
        Token identifier();
    }

    /** A reference to a symbol. */
    public interface IdentifierExpression extends Expression {
        /** Returns the symbol's name. */
        SymbolName name();
    }

    /** A string literal. */
    public interface StringLiteral extends Node {
        /** Returns the string token. */
        Token token();
    }

    /** A string in an expression. */
    public interface StringExpression extends Expression {
        /** Returns the literal. */
        StringLiteral string();
    }

    /** One or more repetitions, written with a postfix "+". */
    public interface PlusExpression extends Expression {
        /** Returns the repeated expression. */
        Expression operand();
    }

    /** Alternatives. */
    public interface SelectiveExpression extends Expression {
        /** Returns the alternatives. */
        List operands();
    }

    /** A sequence. */
    public interface SequentialExpression extends Expression {
        /** Returns the elements. */
        List operands();
    }

    /** An expression with a restriction after "-". */
    public interface RestrictorExpression extends Expression {
        /** Returns the restricted expression. */
        Expression operand();
    }

    /** An expression with a label. */
    public interface LabeledExpression extends Expression {
        /** Returns the labeled expression. */
        Expression operand();
    }

    /** An expression in angle brackets. */
    public interface EmbedExpression extends Expression {
        /** Returns the embedded expression. */
        Expression operand();
    }

    /** Two operands around a mark. */
    public interface BinaryExpression extends Expression {
        /** Returns the operand before the mark. */
        Expression operand1();

        /** Returns the mark. */
        Token mark();

        /** Returns the operand after the mark. */
        Expression operand2();
    }

    /** One or more operand1 separated by operand2, written "++". */
    public interface OneOrMoreSeparatedExpression extends BinaryExpression {
    }

    /** Zero or more operand1 separated by operand2, written "**". */
    public interface ZeroOrMoreSeparatedExpression extends BinaryExpression {
    }

    /**
     * The default implementations of the nodes and the lexical analyzer.
     * Each node keeps the parameters it was made from and reads its parts
     * from them.
     */
    public static class Default {

        /** A node with its children and parts. */
        public static class Node implements Syntax.Node {

            final NodeInitializationParameters parameters;

            public Node(List children) {
                this(new NodeInitializationParameters(children));
            }

            Node(NodeInitializationParameters parameters) {
                this.parameters = parameters;
            }

            public List children() {
                return parameters.children;
            }
        }

        /** The base of the expressions. */
        public abstract static class Expression extends Node implements Syntax.Expression {

            Expression(NodeInitializationParameters parameters) {
                super(parameters);
            }
        }

        /** The default root. */
        public static class Root extends Node implements Syntax.Root {
            public Root(NodeInitializationParameters parameters, boolean overload) {
                super(parameters);
            }
        }

        /** The base of the definitions: a name and its expression. */
        abstract static class Definition extends Node implements Syntax.Definition {

            Definition(NodeInitializationParameters parameters) {
                super(parameters);
            }

            public Token identifier() {
                return (Token) parameters.get("identifier");
            }

            public Syntax.Expression expression() {
                return (Syntax.Expression) parameters.get("expression");
            }
        }

        /** The default type definition. */
        public static class TypeDefinition extends Definition implements Syntax.TypeDefinition {

            public TypeDefinition(NodeInitializationParameters parameters, boolean overload) {
                super(parameters);
            }

            public Token abstractKeyword() {
                return (Token) parameters.get("abstractKeyword");
            }
        }

        /** The default alias definition. */
        public static class AliasDefinition extends Definition implements Syntax.AliasDefinition {
            public AliasDefinition(NodeInitializationParameters parameters, boolean overload) {
                super(parameters);
            }
        }

        /** The default symbol name. */
        public static class SymbolName extends Node implements Syntax.SymbolName {

            public SymbolName(NodeInitializationParameters parameters, boolean overload) {
                super(parameters);
            }

            public Token identifier() {
                return (Token) parameters.get("identifier");
            }
        }

        /** The default string literal. */
        public static class StringLiteral extends Node implements Syntax.StringLiteral {

            public StringLiteral(NodeInitializationParameters parameters, boolean overload) {
                super(parameters);
            }

            public Token token() {
                return (Token) parameters.get("token");
            }
        }

        /** The default reference to a symbol. */
        public static class IdentifierExpression extends Expression implements Syntax.IdentifierExpression {

            public IdentifierExpression(NodeInitializationParameters parameters, boolean overload) {
                super(parameters);
            }

            public Syntax.SymbolName name() {
                return (Syntax.SymbolName) parameters.get("name");
            }
        }

        /** The default inline type definition: a reference to the inline type, whose name a subclass supplies. */
        public static class InlineExpression extends IdentifierExpression {

            public InlineExpression(NodeInitializationParameters parameters, boolean overload) {
                super(parameters, overload);
            }

            /** Returns the inline type definition. */
            public Syntax.TypeDefinition typeDefinition() {
                return (Syntax.TypeDefinition) parameters.get("typeDefinition");
            }
        }

        /** The default string in an expression. */
        public static class StringExpression extends Expression implements Syntax.StringExpression {

            public StringExpression(NodeInitializationParameters parameters, boolean overload) {
                super(parameters);
            }

            public Syntax.StringLiteral string() {
                return (Syntax.StringLiteral) parameters.get("string");
            }
        }

        /** The base of the expressions with one operand. */
        abstract static class OperandExpression extends Expression {

            OperandExpression(NodeInitializationParameters parameters) {
                super(parameters);
            }

            public Syntax.Expression operand() {
                return (Syntax.Expression) parameters.get("operand");
            }
        }

        /** The default repetition with "+". */
        public static class PlusExpression extends OperandExpression implements Syntax.PlusExpression {

            public PlusExpression(NodeInitializationParameters parameters, boolean overload) {
                super(parameters);
            }

            /** Makes the node with the children, to which the operand is added. */
            public PlusExpression(List children, Syntax.Expression operand, Token mark) {
                super(new NodeInitializationParameters(children));
                parameters.put("operand", operand);
                parameters.put("mark", mark);
            }
        }

        /** The default restrictor expression. */
        public static class RestrictorExpression extends OperandExpression implements Syntax.RestrictorExpression {
            public RestrictorExpression(NodeInitializationParameters parameters, boolean overload) {
                super(parameters);
            }
        }

        /** The default labeled expression. */
        public static class LabeledExpression extends OperandExpression implements Syntax.LabeledExpression {
            public LabeledExpression(NodeInitializationParameters parameters, boolean overload) {
                super(parameters);
            }
        }

        /** The default embedded expression. */
        public static class EmbedExpression extends OperandExpression implements Syntax.EmbedExpression {
            public EmbedExpression(NodeInitializationParameters parameters, boolean overload) {
                super(parameters);
            }
        }

        /** The base of the expressions whose children are their operands. */
        abstract static class OperandsExpression extends Expression {

            OperandsExpression(NodeInitializationParameters parameters) {
                super(parameters);
            }

            /** Makes the node with the children, to which the operands are added. */
            OperandsExpression(List children, List operands) {
                super(new NodeInitializationParameters(children));
                parameters.put("operands", operands);
            }

            public List operands() {
                return (List) parameters.get("operands");
            }
        }

        /** The default alternatives. */
        public static class SelectiveExpression extends OperandsExpression implements Syntax.SelectiveExpression {

            public SelectiveExpression(NodeInitializationParameters parameters, boolean overload) {
                super(parameters);
            }

            public SelectiveExpression(List children, List operands) {
                super(children, operands);
            }
        }

        /** The default sequence. */
        public static class SequentialExpression extends OperandsExpression implements Syntax.SequentialExpression {

            public SequentialExpression(NodeInitializationParameters parameters, boolean overload) {
                super(parameters);
            }

            public SequentialExpression(List children, List operands) {
                super(children, operands);
            }
        }

        /** The base of the separated lists. */
        abstract static class BinaryExpression extends Expression implements Syntax.BinaryExpression {

            BinaryExpression(NodeInitializationParameters parameters) {
                super(parameters);
            }

            public Syntax.Expression operand1() {
                return (Syntax.Expression) parameters.get("operand1");
            }

            public Token mark() {
                return (Token) parameters.get("mark");
            }

            public Syntax.Expression operand2() {
                return (Syntax.Expression) parameters.get("operand2");
            }
        }

        /** The default list of one or more. */
        public static class OneOrMoreSeparatedExpression extends BinaryExpression implements Syntax.OneOrMoreSeparatedExpression {
            public OneOrMoreSeparatedExpression(NodeInitializationParameters parameters, boolean overload) {
                super(parameters);
            }
        }

        /** The default list of zero or more. */
        public static class ZeroOrMoreSeparatedExpression extends BinaryExpression implements Syntax.ZeroOrMoreSeparatedExpression {
            public ZeroOrMoreSeparatedExpression(NodeInitializationParameters parameters, boolean overload) {
                super(parameters);
            }
        }

        /**
         * The default lexical analyzer of the grammar language. Every
         * character is read through <code>nextChar</code>.
         */
        public static class LexicalAnalyzer implements Syntax.LexicalAnalyzer {

            private final String sourceName;
            private final CharSequence text;
            private final int tabStop;
            // The raw place of the next character in the text.
            private int position;
            // The character read ahead (0 once the text has ended) and its raw place.
            private char ch;
            private boolean ended;
            private int chPosition = -1;
            // The raw place where the current token starts.
            private int start;

            public LexicalAnalyzer(String sourceName, CharSequence text, int tabStop) {
                this.sourceName = sourceName;
                this.text = text;
                this.tabStop = tabStop;
            }

            /** Returns the next raw character. */
            protected char nextChar() throws ParseException {
                return text.charAt(position++);
            }

            /** Returns the next character with Java's Unicode escapes translated. */
            protected char nextUnicodeEscapedChar() throws ParseException {
                int escape = position;
                char c = text.charAt(position++);
                if (c != '\\' || position >= text.length() || text.charAt(position) != 'u') {
                    return c;
                }
                // A backslash after an odd run of backslashes starts no escape.
                int backslashes = 0;
                while (escape > backslashes && text.charAt(escape - backslashes - 1) == '\\') {
                    backslashes++;
                }
                if (backslashes % 2 == 1) {
                    return c;
                }
                while (position < text.length() && text.charAt(position) == 'u') {
                    position++;
                }
                int value = 0;
                for (int i = 0; i < 4; i++) {
                    int digit = position < text.length() ? "0123456789abcdef".indexOf(Character.toLowerCase(text.charAt(position))) : -1;
                    if (digit < 0) {
                        String read = text.subSequence(escape, position).toString();
                        throw new ParseException("malformed Unicode escape " + read,
                            new Token(ERROR, read, this, escape, position));
                    }
                    position++;
                    value = value * 16 + digit;
                }
                return (char) value;
            }

            /** Skips white space and comments, then reads the next token. */
            public Token next() throws ParseException {
                if (chPosition < 0) {
                    advance();
                }
                while (Character.isWhitespace(ch) || ch == '/') {
                    if (ch != '/') {
                        advance();
                        continue;
                    }
                    start = chPosition;
                    advance();
                    if (ch == '/') {
                        while (!ended && ch != '\n' && ch != '\r') {
                            advance();
                        }
                    } else if (ch == '*') {
                        advance();
                        char last = 0;
                        while (last != '*' || ch != '/') {
                            if (ended) {
                                throw error("unterminated comment");
                            }
                            last = ch;
                            advance();
                        }
                        advance();
                    } else {
                        throw error("unknown token /");
                    }
                }
                start = chPosition;
                StringBuffer image = new StringBuffer();
                if (ended) {
                    return token(END, "");
                }
                if (isIdentifierPart(ch)) {
                    while (isIdentifierPart(ch)) {
                        image.append(ch);
                        advance();
                    }
                    return token(image.toString().equals("abstract") ? ABSTRACT : IDENTIFIER, image.toString());
                }
                if (ch == '"') {
                    do {
                        if (ch == '\\') {
                            image.append(ch);
                            advance();
                        }
                        if (ended || ch == '\n' || ch == '\r') {
                            throw error("unterminated string");
                        }
                        image.append(ch);
                        advance();
                    } while (ch != '"');
                    image.append(ch);
                    advance();
                    return token(STRING, image.toString());
                }
                do {
                    image.append(ch);
                    advance();
                } while (startsMark(image.toString() + ch));
                if (!MARKS.contains(image.toString())) {
                    throw error("unknown token " + image);
                }
                return token(mark(image.toString()), image.toString());
            }

            /** Reads the next character ahead through <code>nextChar</code>, noting its raw place. */
            private void advance() throws ParseException {
                chPosition = position;
                ended = position >= text.length();
                ch = ended ? 0 : nextChar();
            }

            /** Returns the token that runs from its start to the character read ahead. */
            private Token token(int symbolID, String image) {
                return new Token(symbolID, image, this, start, chPosition);
            }

            /** Returns the exception for what was read of the current token. */
            private ParseException error(String message) {
                return new ParseException(message, token(ERROR, text.subSequence(start, chPosition).toString()));
            }

            /** Tells whether the character can stand in an identifier token. */
            private static boolean isIdentifierPart(char c) {
                if (c >= '\u0080') {
                    return !Character.isWhitespace(c);
                }
                return Character.isLetterOrDigit(c) || c == '_' || c == '$';
            }

            /** Tells whether some mark starts with the prefix. */
            private static boolean startsMark(String prefix) {
                Iterator iterator = MARKS.iterator();
                while (iterator.hasNext()) {
                    if (((String) iterator.next()).startsWith(prefix)) {
                        return true;
                    }
                }
                return false;
            }
        }
    }
}
