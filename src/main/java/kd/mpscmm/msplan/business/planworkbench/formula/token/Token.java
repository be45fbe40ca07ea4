/*
 * Immutable lexer output: a token type, its text and its 0-based start offset in the formula. All
 * three are fixed at construction and exposed only through getters.
 */
package kd.mpscmm.msplan.business.planworkbench.formula.token;

/**
 * 词法单元（Token）。
 */
public class Token {

    private final TokenType type;
    /**
     * 原文内容；VAR 为去掉“${”和“}”后的变量名，EOF 为空串。
     */
    private final String value;
    /**
     * 在公式中的位置（0-based）。
     */
    private final int position;

    public Token(TokenType type, String value, int position) {
        this.type = type;
        this.value = value;
        this.position = position;
    }

    public TokenType getType() {
        return type;
    }

    public String getValue() {
        return value;
    }

    public int getPosition() {
        return position;
    }
}
