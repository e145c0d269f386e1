/*
 * Splits an expression into tokens: identifiers; int, long (L suffix) and double literals; char
 * and string literals with the escapes \\ \" \' \n \t; the words true, false and null; and the
 * operators . , ( ) [ ] ! - + * / % < <= > >= == != && ||. Anything else is an EvalException
 * that names its position.
 */
package com.ixnorel.debug.eval;

import java.util.ArrayList;
import java.util.List;

/**
 * tokenize is the only entry point. It is stateless and static, and returns a list that always
 * ends with one EOF token.
 */
public final class ExpressionLexer {

    public enum Kind { IDENT, INT, LONG, DOUBLE, CHAR, STRING, TRUE, FALSE, NULL, OP, EOF }

    /** One token; {@code text} is the literal's value for char and string literals. */
    public record Token(Kind kind, String text, int pos) {}

    /**
     * A separate unchecked exception type from the evaluator's EvalException of the same name.
     */
    public static class EvalException extends RuntimeException {
        public EvalException(String message) {
            super(message);
        }
    }

    /**
     * Two-character operators are listed first: the scan takes the first match, so "<=" must come
     * before "<".
     */
    private static final List<String> OPERATORS = List.of("<=", ">=", "==", "!=", "&&", "||",
            ".", ",", "(", ")", "[", "]", "!", "-", "+", "*", "/", "%", "<", ">");

    private ExpressionLexer() {}

    public static List<Token> tokenize(String src) {
        // An empty or all-whitespace source yields only the EOF token.
        List<Token> out = new ArrayList<>();
        int i = 0;
        while (i < src.length()) {
            char c = src.charAt(i);
            int start = i;
            if (Character.isWhitespace(c)) {
                i++;
            } else if (Character.isJavaIdentifierStart(c)) {
                while (i < src.length() && Character.isJavaIdentifierPart(src.charAt(i))) i++;
                String word = src.substring(start, i);
                Kind kind = switch (word) {
                    case "true" -> Kind.TRUE;
                    case "false" -> Kind.FALSE;
                    case "null" -> Kind.NULL;
                    default -> Kind.IDENT;
                };
                out.add(new Token(kind, word, start));
            } else if (Character.isDigit(c) || (c == '.' && i + 1 < src.length() && Character.isDigit(src.charAt(i + 1)))) {
                boolean dbl = false;
                // Any run of digits and dots is taken, so "1.2.3" gets through here and is then
                // rejected as a bad number by the evaluator's parse.
                while (i < src.length() && (Character.isDigit(src.charAt(i)) || src.charAt(i) == '.')) {
                    dbl |= src.charAt(i) == '.';
                    i++;
                }
                // An exponent marks the number as a double even when it has no dot: "1e5" is a
                // DOUBLE.
                if (i < src.length() && (src.charAt(i) == 'e' || src.charAt(i) == 'E')) {
                    dbl = true;
                    i++;
                    if (i < src.length() && (src.charAt(i) == '+' || src.charAt(i) == '-')) i++;
                    while (i < src.length() && Character.isDigit(src.charAt(i))) i++;
                }
                Kind kind = dbl ? Kind.DOUBLE : Kind.INT;
                // The L suffix only applies to integer literals. In "1.5L" the L is left
                // unconsumed, and the check below reports a malformed number.
                if (i < src.length() && (src.charAt(i) == 'L' || src.charAt(i) == 'l') && !dbl) {
                    kind = Kind.LONG;
                    i++;
                } else if (i < src.length() && (src.charAt(i) == 'D' || src.charAt(i) == 'd')) {
                    kind = Kind.DOUBLE;
                    i++;
                }
                // Removes the suffix so that the Integer, Long and Double parse methods accept the
                // text, as in "10L" to "10".
                String text = src.substring(start, i).replaceAll("[LlDd]$", "");
                // A letter, digit or underscore right after a number, as in "12abc", is an error
                // instead of being split into two tokens.
                if (i < src.length() && Character.isJavaIdentifierPart(src.charAt(i))) {
                    throw new EvalException("malformed number at position " + start);
                }
                out.add(new Token(kind, text, start));
            } else if (c == '"' || c == '\'') {
                StringBuilder sb = new StringBuilder();
                i++;
                while (true) {
                    if (i >= src.length()) {
                        throw new EvalException("unterminated literal at position " + start);
                    }
                    // The same loop handles both quote kinds; a literal ends only at the quote
                    // character that opened it.
                    char ch = src.charAt(i++);
                    if (ch == c) break;
                    if (ch == '\\') {
                        if (i >= src.length()) {
                            throw new EvalException("unterminated literal at position " + start);
                        }
                        char esc = src.charAt(i++);
                        ch = switch (esc) {
                            case '\\' -> '\\';
                            case '"' -> '"';
                            case '\'' -> '\'';
                            case 'n' -> '\n';
                            case 't' -> '\t';
                            // The position i - 2 points at the backslash.
                            default -> throw new EvalException("bad escape \\" + esc + " at position " + (i - 2));
                        };
                    }
                    sb.append(ch);
                }
                if (c == '\'' && sb.length() != 1) {
                    throw new EvalException("char literal must hold one character at position " + start);
                }
                // The token's text is the decoded content without the quotes, and its position is
                // the opening quote.
                out.add(new Token(c == '"' ? Kind.STRING : Kind.CHAR, sb.toString(), start));
            } else {
                String op = null;
                // A '.' here was not followed by a digit, so it is the member-access operator.
                for (String o : OPERATORS) {
                    if (src.startsWith(o, i)) {
                        op = o;
                        break;
                    }
                }
                if (op == null) {
                    throw new EvalException("unexpected character '" + c + "' at position " + i);
                }
                out.add(new Token(Kind.OP, op, start));
                i += op.length();
            }
        }
        // The EOF token sits at src.length(), so the "unexpected end" messages can refer to the
        // end of the input.
        out.add(new Token(Kind.EOF, "", src.length()));
        return out;
    }
}
