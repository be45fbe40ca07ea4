/*
 * Computes a BigDecimal from a formula's syntax tree by walking it with a visitor: literals give
 * their value, variables are read from the context at its current date, operators combine the
 * results of their operands, and named functions are looked up in a function registry. Function
 * calls receive their argument nodes unevaluated, together with the context and this evaluator, so
 * each function decides which arguments to evaluate and may call evaluate again. The context is
 * kept in a field for the visitor to read, and each evaluate call replaces it.
 */
package kd.mpscmm.msplan.business.planworkbench.formula.eval;

import java.math.BigDecimal;
import java.math.MathContext;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.mpscmm.msplan.business.planworkbench.formula.ast.AstNode;
import kd.mpscmm.msplan.business.planworkbench.formula.ast.BinaryExpression;
import kd.mpscmm.msplan.business.planworkbench.formula.ast.FunctionCall;
import kd.mpscmm.msplan.business.planworkbench.formula.ast.NumberLiteral;
import kd.mpscmm.msplan.business.planworkbench.formula.ast.UnaryExpression;
import kd.mpscmm.msplan.business.planworkbench.formula.ast.VariableRef;

/**
 * 公式求值器。
 * 使用 AST 的访问者模式遍历求值，支持注册扩展函数。
 * 新增一个函数：实现 FormulaFunction + 注册。
 */
public class FormulaEvaluator {

    /**
     * DECIMAL128 keeps 34 significant digits with half-even rounding, and only multiplication and
     * division use it, so addition and subtraction stay exact.
     */
    private static final MathContext MATH_CTX = MathContext.DECIMAL128;

    private final FunctionRegistry functionRegistry;

    private EvaluationContext ctx;

    /** 构造求值器，使用默认的函数注册表 */
    public FormulaEvaluator() {
        this(FunctionRegistry.getInstance());
    }

    /** 构造求值器，使用传入的函数注册表（便于测试和扩展） */
    public FormulaEvaluator(FunctionRegistry functionRegistry) {
        this.functionRegistry = functionRegistry;
    }

    /**
     * 对 AST 节点进行求值。
     *
     * @param node AST 节点
     * @param ctx  求值上下文
     * @return 计算结果
     * @throws KDBizException 未知函数或参数个数错误时抛出
     */
    public BigDecimal evaluate(AstNode node, EvaluationContext ctx) {
        this.ctx = ctx;
        return node.accept(new AstNode.Visitor<BigDecimal>() {
            @Override
            public BigDecimal visit(NumberLiteral n) {
                return n.getValue();
            }

            @Override
            public BigDecimal visit(VariableRef n) {
                return FormulaEvaluator.this.ctx.getValue(n.getVariableName());
            }

            @Override
            public BigDecimal visit(BinaryExpression n) {
                // Both sides are evaluated before the operator is checked, so an unsupported
                // operator is reported only after its operands have been computed.
                BigDecimal left = n.getLeft().accept(this);
                BigDecimal right = n.getRight().accept(this);
                String op = n.getOperator();
                switch (op) {
                    case "+":
                        return left.add(right);
                    case "-":
                        return left.subtract(right);
                    case "*":
                        return left.multiply(right, MATH_CTX);
                    case "/":
                        // compareTo ignores scale, so 0.00 also counts as zero here; for example,
                        // 5 / 0.00 yields 0 instead of an ArithmeticException.
                        if (right.compareTo(BigDecimal.ZERO) == 0) {
                            // 除零返回0
                            return BigDecimal.ZERO;
                        }
                        return left.divide(right, MATH_CTX);
                    default:
                        throw new KDBizException(String.format(ResManager.loadKDString("不支持的运算符: %s", "FormulaEvaluator_0", "mpscmm-msplan-business", new Object[0]), op));
                }
            }

            @Override
            public BigDecimal visit(UnaryExpression n) {
                BigDecimal operand = n.getOperand().accept(this);
                if ("-".equals(n.getOperator())) {
                    return operand.negate();
                }
                // Any unary operator other than minus, such as a leading plus, passes the operand
                // through unchanged.
                return operand;
            }

            @Override
            public BigDecimal visit(FunctionCall n) {
                String funcName = n.getName();
                FormulaFunction function = FormulaEvaluator.this.functionRegistry.get(funcName);
                if (function == null) {
                    throw new KDBizException(String.format(ResManager.loadKDString("未注册的函数: %s", "FormulaEvaluator_1", "mpscmm-msplan-business", new Object[0]), funcName));
                }

                // 参数个数校验
                int argCount = n.getArgs().size();
                if (argCount < function.minArgs()) {
                    throw new KDBizException(String.format(ResManager.loadKDString("函数“%1$s”至少需要%2$s个参数，实际%3$s个", "FormulaEvaluator_2", "mpscmm-msplan-business", new Object[0]), funcName, function.minArgs(), argCount));
                }
                // A maxArgs of -1 removes the upper bound; for example, CVG allows 2 to 3
                // arguments, so a call with 4 fails here.
                if (function.maxArgs() != -1 && argCount > function.maxArgs()) {
                    throw new KDBizException(String.format(ResManager.loadKDString("函数“%1$s”最多接受%2$s个参数，实际%3$s个", "FormulaEvaluator_3", "mpscmm-msplan-business", new Object[0]), funcName, function.maxArgs(), argCount));
                }

                // Argument nodes are passed unevaluated, and a function that evaluates them
                // through this evaluator sets the context field again to the context it passes.
                return function.apply(n.getArgs(), FormulaEvaluator.this.ctx, FormulaEvaluator.this);
            }
        });
    }

}
