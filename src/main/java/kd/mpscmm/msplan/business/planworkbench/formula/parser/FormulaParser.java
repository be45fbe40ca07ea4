/*
 * Builds an expression tree from the lexer's token list by recursive descent, one method per
 * grammar rule, all sharing the pos cursor. Precedence comes from the call nesting:
 * parseExpression combines terms with + and -, parseTerm combines factors with * and /, and
 * parseFactor handles unary minus, so binary operators group left to right. parse must then see
 * EOF, otherwise the leftover token is reported. The list has to end with an EOF token, since
 * advance never moves past the last element and lookahead keeps returning it once input is used
 * up.
 */
package kd.mpscmm.msplan.business.planworkbench.formula.parser;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.mpscmm.msplan.business.planworkbench.formula.ast.AstNode;
import kd.mpscmm.msplan.business.planworkbench.formula.ast.BinaryExpression;
import kd.mpscmm.msplan.business.planworkbench.formula.ast.FunctionCall;
import kd.mpscmm.msplan.business.planworkbench.formula.ast.NumberLiteral;
import kd.mpscmm.msplan.business.planworkbench.formula.ast.UnaryExpression;
import kd.mpscmm.msplan.business.planworkbench.formula.ast.VariableRef;
import kd.mpscmm.msplan.business.planworkbench.formula.token.Token;
import kd.mpscmm.msplan.business.planworkbench.formula.token.TokenType;

/**
 * 公式语法分析器（递归下降）。
 * <p>
 * 上下文无关文法：
 * <pre>
 * expr   = term   { ( '+' | '-' ) term }
 * term   = factor { ( '*' | '/' ) factor }
 * factor = '-' factor | atom
 * atom   = NUMBER | VAR | IDENT '(' [ args ] ')' | '(' expr ')'
 * args   = expr { ',' expr }
 * </pre>
 * </p>
 */
public class FormulaParser {

    private final List<Token> tokens;
    /**
     * Index of the current lookahead token; only advance and expect move it.
     */
    private int pos;

    public FormulaParser(List<Token> tokens) {
        this.tokens = tokens;
        this.pos = 0;
    }

    /**
     * 解析 Token 列表，返回 AST 根节点。
     *
     * @return 表达式的 AST 根节点
     * @throws KDBizException 语法错误时抛出
     */
    public AstNode parse() {
        AstNode node = parseExpression();
        // Rejects trailing input such as "1 2", where the expression ends after "1" and NUMBER "2"
        // is left over.
        if (current().getType() != TokenType.EOF) {
            throw new KDBizException(String.format(
                    ResManager.loadKDString("公式中存在多余的内容“%1$s”（位置 %2$s），请检查公式是否正确", "FormulaParser_0",
                            "mpscmm-msplan-business"),
                    current().getValue(), current().getPosition() + 1));
        }
        return node;
    }

    /**
     * expr = term { ( '+' | '-' ) term }
     */
    private AstNode parseExpression() {
        AstNode left = parseTerm();
        // Reassigning left inside the loop makes chains left-associative: "8-3-2" becomes (8-3)-2
        // = 3, not 8-(3-2) = 7.
        while (current().getType() == TokenType.PLUS || current().getType() == TokenType.MINUS) {
            String op = current().getValue();
            advance();
            AstNode right = parseTerm();
            left = new BinaryExpression(left, op, right);
        }
        return left;
    }

    /**
     * term = factor { ( '*' | '/' ) factor }
     */
    private AstNode parseTerm() {
        // "2+3*4" parses as 2+(3*4), because this call consumes "3*4" as one term before the outer
        // loop sees another '+'.
        AstNode left = parseFactor();
        while (current().getType() == TokenType.STAR || current().getType() == TokenType.SLASH) {
            String op = current().getValue();
            advance();
            AstNode right = parseFactor();
            left = new BinaryExpression(left, op, right);
        }
        return left;
    }

    /**
     * factor = '-' factor | atom
     */
    private AstNode parseFactor() {
        // Recursing here allows stacked signs, so "--5" is a negation of a negation of 5; unary
        // minus binds tighter than * and /, so "-2*3" is (-2)*3.
        if (current().getType() == TokenType.MINUS) {
            advance();
            AstNode operand = parseFactor();
            return new UnaryExpression("-", operand);
        }
        return parseAtom();
    }

    /**
     * atom = NUMBER | VAR | IDENT '(' [ args ] ')' | '(' expr ')'
     */
    private AstNode parseAtom() {
        Token token = current();

        switch (token.getType()) {
            case NUMBER:
                advance();
                // BigDecimal keeps the scale as written, so "1.50" has scale 2. A lone "." is no
                // number and fails like any other invalid token.
                try {
                    return new NumberLiteral(new BigDecimal(token.getValue()));
                } catch (NumberFormatException e) {
                    throw new KDBizException(String.format(ResManager.loadKDString("无效的“%1$s”（位置 %2$s），请检查公式是否完整，运算符后需要有变量、数字或函数",
                                    "FormulaParser_1", "mpscmm-msplan-business"),
                            token.getValue(), token.getPosition() + 1));
                }

            // The name is stored as given, with no lookup or validation at this point.
            case VAR:
                advance();
                return new VariableRef(token.getValue());

            // An identifier is accepted only as a function name, so a bare "abc" fails in
            // parseFunctionCall when no '(' follows.
            case IDENT:
                return parseFunctionCall();

            case LPAREN:
                advance(); // 跳过 '('
                // Parentheses get no node of their own; the inner expression is returned directly,
                // which is how "(1+2)*3" overrides precedence.
                AstNode expr = parseExpression();
                expect(TokenType.RPAREN, ResManager.loadKDString("缺少右括号“)”", "FormulaParser_2",
                        "mpscmm-msplan-business"));
                return expr;

            // Reached for tokens that cannot start an operand, such as ')', ',' or EOF; for "1+"
            // the EOF value is empty and the reported position is 3, just past the end.
            default:
                throw new KDBizException(String.format(ResManager.loadKDString("无效的“%1$s”（位置 %2$s），请检查公式是否完整，运算符后需要有变量、数字或函数",
                                                "FormulaParser_1", "mpscmm-msplan-business"),
                        token.getValue(), token.getPosition() + 1));
        }
    }

    /**
     * 函数调用：IDENT '(' [ args ] ')'
     */
    private AstNode parseFunctionCall() {
        Token identToken = current();
        String funcName = identToken.getValue();
        advance(); // 跳过函数名

        expect(TokenType.LPAREN, String.format(
                ResManager.loadKDString("函数“%s”后缺少左括号“(”", "FormulaParser_3", "mpscmm-msplan-business"),
                funcName));

        // "f()" yields a call with no arguments, and each argument is a full expression, so
        // "f(1+2, g(3))" has two; a trailing comma as in "f(1,)" fails in parseAtom on the ')'.
        List<AstNode> args = new ArrayList<>(2);
        if (current().getType() != TokenType.RPAREN) {
            // 解析第一个参数
            args.add(parseExpression());
            // 解析后续参数
            while (current().getType() == TokenType.COMMA) {
                advance(); // 跳过逗号
                args.add(parseExpression());
            }
        }

        expect(TokenType.RPAREN, String.format(
                ResManager.loadKDString("函数“%s”缺少右括号“)”", "FormulaParser_4", "mpscmm-msplan-business"),
                funcName));

        return new FunctionCall(funcName, args);
    }

    private Token current() {
        return tokens.get(pos);
    }

    private void advance() {
        // Stops at the last index so the EOF token stays current; further calls do nothing instead
        // of running off the list.
        if (pos < tokens.size() - 1) {
            pos++;
        }
    }

    /**
     * Consumes the current token when its type matches; otherwise wraps the caller's message with
     * the 1-based position of the offending token.
     */
    private void expect(TokenType type, String message) {
        if (current().getType() != type) {
            throw new KDBizException(String.format(
                    ResManager.loadKDString("%1$s，位置 %2$s", "FormulaParser_5", "mpscmm-msplan-business"),
                    message, current().getPosition() + 1));
        }
        advance();
    }
}
