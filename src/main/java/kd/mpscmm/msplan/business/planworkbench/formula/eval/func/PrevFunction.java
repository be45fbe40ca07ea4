/*
 * Returns an indicator's value on the date just before the current one by reading the context at
 * day offset -1, so on the first date it yields zero. The single argument must be a variable
 * reference: validateArgs reports a wrong count or type as messages, while apply throws a business
 * exception for an argument that is not a variable. Its only argument is reported as the
 * cross-period one.
 */
package kd.mpscmm.msplan.business.planworkbench.formula.eval.func;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.mpscmm.msplan.business.planworkbench.formula.ast.AstNode;
import kd.mpscmm.msplan.business.planworkbench.formula.ast.VariableRef;
import kd.mpscmm.msplan.business.planworkbench.formula.eval.EvaluationContext;
import kd.mpscmm.msplan.business.planworkbench.formula.eval.FormulaEvaluator;
import kd.mpscmm.msplan.business.planworkbench.formula.eval.FormulaFunction;

/**
 * PREV 偏移引用函数。
 * 语法：PREV(${KEY_X})
 * 作用：跨期引用上一计划期的指标值，以 dayOffset=-1 取值。
 */
public class PrevFunction implements FormulaFunction {

    private static final String FUNC_NAME = "PREV";

    @Override
    public String name() {
        return FUNC_NAME;
    }

    @Override
    public int minArgs() {
        return 1;
    }

    @Override
    public int maxArgs() {
        return 1;
    }

    @Override
    public BigDecimal apply(List<AstNode> args, EvaluationContext ctx, FormulaEvaluator evaluator) {
        AstNode arg = args.get(0);
        if (arg instanceof VariableRef) {
            String varName = ((VariableRef) arg).getVariableName();
            // With current index 2, this reads the value stored for the date at allDates index 1,
            // and a missing indicator or date also yields zero.
            return ctx.getValueAtDayOffset(varName, -1);
        }
        // 参数不是简单变量引用时报错
        throw new KDBizException(ResManager.loadKDString("PREV函数的参数必须是变量引用，如PREV(${KEY_X})", "PrevFunction_0", "mpscmm-msplan-business", new Object[0]));
    }

    @Override
    public Set<Integer> getCrossPeriodArgIndices() {
        // PREV 的唯一参数（index 0）是跨期变量
        return Collections.singleton(0);
    }

    @Override
    public List<String> validateArgs(List<AstNode> args) {
        List<String> errors = new ArrayList<>(2);
        // 参数个数校验
        errors.addAll(FormulaFunction.super.validateArgs(args));
        // 参数类型校验：PREV 的参数必须是变量引用
        if (errors.isEmpty() && !args.isEmpty() && !(args.get(0) instanceof VariableRef)) {
            errors.add(ResManager.loadKDString("PREV函数的参数必须是变量引用，如PREV(${KEY_X})", "PrevFunction_0", "mpscmm-msplan-business", new Object[0]));
        }
        return errors;
    }

}
