/*
 * Turns a formula string into tokens in one left-to-right scan, with pos as the cursor that
 * tokenize and the read helpers all advance. Each token records its 0-based start offset, while
 * every error message reports that offset plus one. Single characters map straight to operator and
 * punctuation tokens, '$' starts a ${...} variable, a digit or dot starts a number, and a letter
 * or underscore starts an identifier; anything else is rejected. The list ends with an EOF token,
 * which FormulaParser uses as its stop marker.
 */
package kd.mpscmm.msplan.business.planworkbench.formula.lexer;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.mpscmm.msplan.business.planworkbench.formula.token.Token;
import kd.mpscmm.msplan.business.planworkbench.formula.token.TokenType;

/**
 * 公式词法分析器（Tokenizer）。
 * <p>
 * 将公式表达式字符串转换为 Token 列表，供 FormulaParser 使用。
 * </p>
 */
public class FormulaLexer {

    private final String input;
    /**
     * Index of the next unread character; it is never reset, so a second tokenize call on the same
     * instance returns only an EOF token.
     */
    private int pos;

    public FormulaLexer(String input) {
        this.input = input;
        this.pos = 0;
    }

    /**
     * 将输入字符串解析为 Token 列表。
     *
     * @return Token 列表（以 EOF Token 结尾）
     * @throws kd.bos.exception.KDBizException 遇到非法字符时抛出
     */
    public List<Token> tokenize() {
        // Capacity guess of half the input length plus one, e.g. "a+b" (3 chars) starts with room
        // for 2.
        List<Token> tokens = new ArrayList<>(input.length() / 2 + 1);
        while (pos < input.length()) {
            char ch = input.charAt(pos);

            // 跳过空白字符
            if (Character.isWhitespace(ch)) {
                pos++;
                continue;
            }

            // Single-character cases advance pos here, while the read helpers advance pos
            // themselves, so their cases do not.
            switch (ch) {
                case '+':
                    tokens.add(new Token(TokenType.PLUS, "+", pos));
                    pos++;
                    break;
                case '-':
                    tokens.add(new Token(TokenType.MINUS, "-", pos));
                    pos++;
                    break;
                case '*':
                    tokens.add(new Token(TokenType.STAR, "*", pos));
                    pos++;
                    break;
                case '/':
                    tokens.add(new Token(TokenType.SLASH, "/", pos));
                    pos++;
                    break;
                case '(':
                    tokens.add(new Token(TokenType.LPAREN, "(", pos));
                    pos++;
                    break;
                case ')':
                    tokens.add(new Token(TokenType.RPAREN, ")", pos));
                    pos++;
                    break;
                case ',':
                    tokens.add(new Token(TokenType.COMMA, ",", pos));
                    pos++;
                    break;
                case '$':
                    tokens.add(readVariable());
                    break;
                default:
                    // A leading dot also starts a number, so ".5" reads as NUMBER ".5", and a lone
                    // "." becomes NUMBER "." which the parser rejects.
                    if (Character.isDigit(ch) || ch == '.') {
                        tokens.add(readNumber());
                    } else if (Character.isLetter(ch) || ch == '_') {
                        // Character.isLetter also accepts non-ASCII letters, so a Chinese function
                        // name is read as an identifier.
                        tokens.add(readIdentifier());
                    } else {
                        // Reports the 1-based column: an '@' at offset 3 is reported as position
                        // 4.
                        throw new KDBizException(String.format(
                                ResManager.loadKDString("非法字符“%1$s”，位置 %2$s", "FormulaLexer_0",
                                        "mpscmm-msplan-business"),
                                ch, pos + 1));
                    }
                    break;
            }
        }
        // EOF Token 的位置为 0-based（= pos），与普通 Token 一致
        tokens.add(new Token(TokenType.EOF, "", pos));
        return tokens;
    }

    /**
     * 读取数字常量：整数或小数（最多一个小数点）。
     */
    private Token readNumber() {
        // No sign is read here, because '-' is always emitted as a separate MINUS token for the
        // parser to handle.
        int start = pos;
        boolean hasDot = false;
        // Stops at the first character that is neither digit nor dot, so "12.5a" yields NUMBER
        // "12.5" and leaves 'a' for an identifier; a second dot fails instead, e.g. "1.2.3"
        // reports position 4, the second dot.
        while (pos < input.length()) {
            char ch = input.charAt(pos);
            if (Character.isDigit(ch)) {
                pos++;
            } else if (ch == '.' && !hasDot) {
                hasDot = true;
                pos++;
            } else if (ch == '.' && hasDot) {
                throw new KDBizException(String.format(
                        ResManager.loadKDString("数字格式错误，多余的小数点，位置 %s", "FormulaLexer_4",
                                "mpscmm-msplan-business"),
                        pos + 1));
            } else {
                break;
            }
        }
        String numStr = input.substring(start, pos);
        return new Token(TokenType.NUMBER, numStr, start);
    }

    /**
     * 读取变量：${...} 形式。
     */
    private Token readVariable() {
        int start = pos;
        // 跳过 $
        pos++;
        // '$' must be followed directly by '{'; "$x" or a trailing "$" fails, reporting the
        // position of the '$'.
        if (pos >= input.length() || input.charAt(pos) != '{') {
            throw new KDBizException(String.format(
                    ResManager.loadKDString("变量引用格式错误，期望“${}”，位置 %s", "FormulaLexer_1",
                            "mpscmm-msplan-business"),
                    start + 1));
        }
        // 跳过 {
        pos++;
        int nameStart = pos;
        // Everything up to the first '}' is taken verbatim as the name, spaces and operators
        // included, so "${a b}" yields name "a b"; braces do not nest.
        while (pos < input.length() && input.charAt(pos) != '}') {
            pos++;
        }
        // Reaching the end without '}' fails, again reporting where the '$' was.
        if (pos >= input.length()) {
            throw new KDBizException(String.format(
                    ResManager.loadKDString("变量引用未闭合，缺少“}”，位置 %s", "FormulaLexer_3",
                            "mpscmm-msplan-business"),
                    start + 1));
        }
        String varName = input.substring(nameStart, pos);
        // 跳过 }
        pos++;
        // The value holds only the inner name without "${" and "}", while the position is that of
        // the '$'.
        return new Token(TokenType.VAR, varName, start);
    }

    /**
     * 读取标识符（函数名）：字母或下划线开头，后接字母、数字或下划线。
     */
    private Token readIdentifier() {
        int start = pos;
        // The first character was already checked by tokenize; digits count only after it, so
        // "SUM2(" yields IDENT "SUM2" and stops at '('.
        while (pos < input.length()) {
            char ch = input.charAt(pos);
            if (Character.isLetterOrDigit(ch) || ch == '_') {
                pos++;
            } else {
                break;
            }
        }
        String ident = input.substring(start, pos);
        return new Token(TokenType.IDENT, ident, start);
    }
}
