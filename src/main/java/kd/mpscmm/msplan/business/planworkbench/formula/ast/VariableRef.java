/*
 * Immutable leaf node that holds the name of a referenced indicator; accept passes it to the
 * visitor's variable overload for lookup.
 */
package kd.mpscmm.msplan.business.planworkbench.formula.ast;

/**
 * 变量引用节点（${指标编码}）。
 */
public class VariableRef extends AstNode {

    private final String variableName;

    public VariableRef(String variableName) {
        this.variableName = variableName;
    }

    public String getVariableName() {
        return variableName;
    }

    @Override
    public <T> T accept(Visitor<T> visitor) {
        return visitor.visit(this);
    }
}
