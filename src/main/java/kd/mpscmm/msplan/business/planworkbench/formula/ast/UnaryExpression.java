/*
 * Immutable node that applies a prefix operator, kept as text, to one operand subtree; accept
 * calls the visitor's unary overload, which decides how the operator acts.
 */
package kd.mpscmm.msplan.business.planworkbench.formula.ast;

/**
 * 一元运算节点（负号）。
 */
public class UnaryExpression extends AstNode {

    private final String operator;
    private final AstNode operand;

    public UnaryExpression(String operator, AstNode operand) {
        this.operator = operator;
        this.operand = operand;
    }

    public String getOperator() {
        return operator;
    }

    public AstNode getOperand() {
        return operand;
    }

    @Override
    public <T> T accept(Visitor<T> visitor) {
        return visitor.visit(this);
    }
}
