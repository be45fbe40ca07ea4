/*
 * Immutable leaf node that carries a constant as a BigDecimal, so formula constants keep their
 * exact decimal digits; accept sends it to the visitor's literal case.
 */
package kd.mpscmm.msplan.business.planworkbench.formula.ast;

import java.math.BigDecimal;

/**
 * 数字常量节点。
 */
public class NumberLiteral extends AstNode {

    private final BigDecimal value;

    public NumberLiteral(BigDecimal value) {
        this.value = value;
    }

    public BigDecimal getValue() {
        return value;
    }

    @Override
    public <T> T accept(Visitor<T> visitor) {
        return visitor.visit(this);
    }
}
