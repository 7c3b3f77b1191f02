/*
 * Builds the syntax tree for a source through two hooks the framework calls, and reshapes nodes so
 * that later code sees fewer expression kinds. createNode replaces restrictor, labeled and embed
 * expressions by their operand. It rewrites separated-list expressions into optional, plus and
 * sequential nodes, and builds symbol 92 as an InlineExpressionReplacement. createLexicalAnalyzer
 * supplies a lexer that reads characters through the Unicode-escape reader and rejects tokens of
 * symbol 4 that are not Java identifiers.
 */
package parser;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;

/**
 * The backend for the parsing environment.
 */
public class Parser extends Syntax {

    public Parser() {
    }
    
    /**
     * This method is used by the parser management framework. Do not use
     * directly.
     */
    protected Node createNode(int symbolID, NodeInitializationParameters parameters) {
        // Symbol 92 returns before super.createNode, so it never reaches the unwrapping steps
        // below.
        switch (symbolID) {
          case 92: {
            return new InlineExpressionReplacement(parameters);
          }
        }
        Node result = super.createNode(symbolID, parameters, true);
        // Each wrapper is dropped and only its operand is kept, so anything the wrapper itself
        // held is lost to later visitors.
        if (result instanceof RestrictorExpression) {
            return ((RestrictorExpression) result).operand();
        }
        if (result instanceof LabeledExpression) {
            return ((LabeledExpression) result).operand();
        }
        if (result instanceof EmbedExpression) {
            return ((EmbedExpression) result).operand();
        }
        if (result instanceof BinaryExpression) {
            // A separated list "a sep" is rewritten as: a ( sep a )+?
            final BinaryExpression n = (BinaryExpression) result;
            class OptionalExpression extends Default.SelectiveExpression {
                OptionalExpression(Expression op1) {
                    super(new LinkedList(),
                    Arrays.asList(new Node[] {
                        op1,
                        new Default.SequentialExpression(new LinkedList(), Collections.EMPTY_LIST)
                    }));
                }
            }
            class PlusExpression extends Default.PlusExpression {
                PlusExpression(Expression op1, Token mark) {
                    super(new LinkedList(), op1, mark);
                }
            }
            class SequentialExpression extends Default.SequentialExpression {
                SequentialExpression(Expression op1, Expression op2) {
                    super(new LinkedList(), Arrays.asList(new Node[] {op1, op2}));
                }
            }
            // For operand1 a and operand2 sep this builds ( (sep a)+ | empty ), meaning zero or
            // more "sep a". The list's own mark is reused as the token of the new plus node.
            Syntax.Default.Expression op2op1star = new OptionalExpression(new PlusExpression(new SequentialExpression(n.operand2(), n.operand1()), n.mark()));
            Syntax.Default.Expression oneOrMore = new SequentialExpression(n.operand1(), op2op1star);
            if (result instanceof OneOrMoreSeparatedExpression) {
                return oneOrMore;
            }
            // Only the one-or-more and zero-or-more separated forms are handled here, and this
            // check runs only when assertions are enabled.
            assert result instanceof ZeroOrMoreSeparatedExpression;
            // Wrapping the one-or-more form in another optional also accepts an empty list.
            Default.Expression zeroOrMore = new OptionalExpression(oneOrMore);
            return zeroOrMore;
        }
        return result;
    }

    /**
     * This method is used by the parser management framework. Do not use
     * directly.
     */
    protected LexicalAnalyzer createLexicalAnalyzer(String sourceName, CharSequence text, int tabStop) throws ParseException {
        return new Syntax.Default.LexicalAnalyzer(sourceName, text, tabStop) {
            protected char nextChar() throws ParseException {
                // Every character comes from nextUnicodeEscapedChar instead of the default reader.
                return super.nextUnicodeEscapedChar();
            }
            
            public Syntax.Token next() throws ParseException {
                Token result = super.next();
                // Tokens of symbol 4 must be valid Java identifiers.
                if (result.getSymbolID() == 4) {
                    String image = result.getImage();
                    int i;
                    for (i = 0; i < image.length(); i++) {
                        char ch = image.charAt(i);
                        if (i == 0 ? !Character.isJavaIdentifierStart(ch) : !Character.isJavaIdentifierPart(ch)) {
                            break;
                        }
                    }
                    if (i < image.length()) {
                        throw new ParseException(
                        "The " + i + "th letter \\u" + Integer.toHexString(image.charAt(i))
                        + " of the token " + result
                        + " cannot be used.", result);
                    }
                    return result;
                } else {
                    return result;
                }
            }
        };
    }

    private class InlineExpressionReplacement extends Default.InlineExpression {

        private final SymbolName name = new SymbolNameReplacement();

        public InlineExpressionReplacement(NodeInitializationParameters parameters) {
            super(parameters, true);
        }

        /**
         * The name is a synthetic SymbolName rather than one parsed from the source.
         */
        public SymbolName name() {
            return name;
        }

        private class SymbolNameReplacement extends Default.Node implements SymbolName {
            public SymbolNameReplacement() {
                super(Collections.EMPTY_LIST);
            }
            public Token identifier() {
                // The identifier is looked up from the type definition on each call, so it follows
                // that definition's identifier.
                return typeDefinition().identifier();
            }
        }
    }
}
