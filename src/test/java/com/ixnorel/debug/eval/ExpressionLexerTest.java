/*
 * Tests ExpressionLexer.tokenize on one expression that mixes names, operators and literals of
 * several kinds, checking token kinds, decoded text and source offsets, and on inputs it must
 * reject with an error.
 */
package com.ixnorel.debug.eval;

import com.ixnorel.debug.eval.ExpressionLexer.Kind;
import com.ixnorel.debug.eval.ExpressionLexer.Token;

import java.util.List;

import org.junit.jupiter.api.Test;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

class ExpressionLexerTest {

    @Test
    void tokenizesLiteralsNamesAndOperators() {
        List<Token> t = ExpressionLexer.tokenize("a.b(12, 3L, 1.5, 'x', \"q\\\"\\n\\t\\\\\\'\") <= !true && null != false || c[0] % 2");
        assertThat(t).extracting(Token::kind).containsExactly(Kind.IDENT, Kind.OP, Kind.IDENT, Kind.OP, Kind.INT,
                Kind.OP, Kind.LONG, Kind.OP, Kind.DOUBLE, Kind.OP, Kind.CHAR, Kind.OP, Kind.STRING, Kind.OP, Kind.OP,
                Kind.OP, Kind.TRUE, Kind.OP, Kind.NULL, Kind.OP, Kind.FALSE, Kind.OP, Kind.IDENT, Kind.OP, Kind.INT,
                Kind.OP, Kind.OP, Kind.INT, Kind.EOF);
        // Token 6 comes from "3L", so the L suffix is dropped from the text while the kind stays
        // LONG.
        assertThat(t.get(6).text()).isEqualTo("3");
        // The text holds the decoded characters, not the backslash escapes from the source.
        assertThat(t.get(12).text()).isEqualTo("q\"\n\t\\'");
        assertThat(t.get(14).text()).isEqualTo("<=");
        // The offset is zero-based in the raw input and counts each escape backslash, so the
        // closing parenthesis sits at 35 and "<=" starts at 37.
        assertThat(t.get(14).pos()).isEqualTo(37);
    }

    @Test
    void rejectsWhatItCannotRead() {
        // The '#' sits at zero-based offset 2, so error messages use the same offsets as
        // Token.pos.
        assertThatThrownBy(() -> ExpressionLexer.tokenize("a # b")).hasMessageContaining("position 2");
        assertThatThrownBy(() -> ExpressionLexer.tokenize("\"open")).hasMessageContaining("unterminated");
        assertThatThrownBy(() -> ExpressionLexer.tokenize("\"\\q\"")).hasMessageContaining("bad escape");
        // A lone '=' is not an accepted operator.
        assertThatThrownBy(() -> ExpressionLexer.tokenize("a = b")).isInstanceOf(ExpressionLexer.EvalException.class);
    }
}
