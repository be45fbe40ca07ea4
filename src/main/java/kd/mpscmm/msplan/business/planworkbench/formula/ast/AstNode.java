package kd.mpscmm.msplan.business.planworkbench.formula.ast;

/**
 * AST 节点抽象基类。
 */
public abstract class AstNode {

    /**
     * Visitor 接口 — 支持 AST 遍历与转换。
     */
    public interface Visitor<T> {
        /**
         * Adding a node type adds a method here, which every visitor must implement, including the
         * four in DependencyAnalyzer.
         */
        T visit(NumberLiteral node);

        T visit(VariableRef node);

        T visit(BinaryExpression node);

        T visit(UnaryExpression node);

        T visit(FunctionCall node);
    }

    /**
     * 接受 Visitor。
     *
     * @param visitor 访问者
     * @return Visitor 的返回值
     */
    public abstract <T> T accept(Visitor<T> visitor);
}
