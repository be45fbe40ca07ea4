package kd.mpscmm.msplan.business.planworkbench.formula.eval;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.mpscmm.msplan.business.planworkbench.formula.ast.AstNode;

/**
 * 公式函数接口。
 * 每个函数实现此接口并注册到 FunctionRegistry，即可在公式中使用。
 */
public interface FormulaFunction {

    /** 函数名（大写） */
    String name();

    /** 最少参数个数 */
    int minArgs();

    /** 最多参数个数（-1表示无上限） */
    int maxArgs();

    /**
     * 执行函数计算。
     *
     * @param args      参数表达式列表（延迟求值）
     * @param ctx       计算上下文
     * @param evaluator 用于对参数递归求值
     * @return 计算结果
     */
    BigDecimal apply(List<AstNode> args, EvaluationContext ctx, FormulaEvaluator evaluator);

    /**
     * 获取跨期参数的索引位置。
     * 跨期参数引用同一指标的其他期数据。
     *
     * @return 跨期参数的索引集合，如 PREV 返回 [0]，CVG 返回 [1]
     */
    Set<Integer> getCrossPeriodArgIndices();

    /**
     * 校验参数个数和类型。默认实现仅校验参数个数，子类可覆盖添加类型校验。
     *
     * @param args 参数表达式列表
     * @return 校验错误消息列表，为空表示通过
     */
    default List<String> validateArgs(List<AstNode> args) {
        // An empty list means the count is valid.
        List<String> errors = new ArrayList<>(2);
        int argCount = args.size();
        // Any negative maxArgs counts as unbounded here, while the evaluator treats only -1 that
        // way.
        if (argCount < minArgs() || (maxArgs() >= 0 && argCount > maxArgs())) {
            // Examples: min 1, max 1 gives "1"; min 2, max 3 gives "2~3".
            String expected = minArgs() == maxArgs()
                    ? String.valueOf(minArgs())
                    : minArgs() + "~" + maxArgs();
            errors.add(String.format(ResManager.loadKDString("函数%1$s参数个数不合法: 期望%2$s个，实际%3$d个", "FormulaFunction_0", "mpscmm-msplan-business", new Object[0]), name(), expected, argCount));
        }
        return errors;
    }

}
