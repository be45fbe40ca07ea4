/*
 * Holds a function name and its argument subtrees as an immutable tree node; getArgs returns a
 * read-only list that callers cannot modify.
 */
package kd.mpscmm.msplan.business.planworkbench.formula.ast;

import java.util.Collections;
import java.util.List;

/**
 * 函数调用节点。
 */
public class FunctionCall extends AstNode {

    private final String name;
    private final List<AstNode> args;

    public FunctionCall(String name, List<AstNode> args) {
        this.name = name;
        this.args = Collections.unmodifiableList(args);
    }

    public String getName() {
        return name;
    }

    public List<AstNode> getArgs() {
        return args;
    }

    @Override
    public <T> T accept(Visitor<T> visitor) {
        return visitor.visit(this);
    }
}
