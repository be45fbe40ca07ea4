/*
 * Immutable formula tree node that holds a left operand, an operator symbol kept as text, and a
 * right operand. accept sends the node to the visitor's binary overload, so evaluators handle it
 * without type tests.
 */
package kd.mpscmm.msplan.business.planworkbench.formula.ast;

/**
 * 二元运算节点（+ - * /）。
 */
public class BinaryExpression extends AstNode {

    private final AstNode left;
    private final String operator;
    private final AstNode right;

    public BinaryExpression(AstNode left, String operator, AstNode right) {
        this.left = left;
        this.operator = operator;
        this.right = right;
    }

    public AstNode getLeft() {
        return left;
    }

    public String getOperator() {
        return operator;
    }

    public AstNode getRight() {
        return right;
    }

    @Override
    public <T> T accept(Visitor<T> visitor) {
        return visitor.visit(this);
    }
}
