/*
 * Computes days of coverage: it takes the first indicator's value on the current date as stock,
 * walks the following dates subtracting the second indicator's value for each, and counts whole
 * days covered plus a fractional last day. If the stock outlasts the rest of the plan, the
 * optional third argument becomes the result, falling back to the number of remaining days. The
 * first two arguments must be plain variable references, checked in validateArgs and again in
 * apply, and the second is reported as the cross-period argument.
 */
package kd.mpscmm.msplan.business.planworkbench.formula.eval.func;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.mpscmm.msplan.business.planworkbench.formula.ast.AstNode;
import kd.mpscmm.msplan.business.planworkbench.formula.ast.NumberLiteral;
import kd.mpscmm.msplan.business.planworkbench.formula.ast.VariableRef;
import kd.mpscmm.msplan.business.planworkbench.formula.eval.EvaluationContext;
import kd.mpscmm.msplan.business.planworkbench.formula.eval.FormulaEvaluator;
import kd.mpscmm.msplan.business.planworkbench.formula.eval.FormulaFunction;

/**
 * CVG 覆盖天数函数。
 * 语法：CVG(${KEY_X}, ${KEY_Y}, InfiniteCover)
 *
 * 从当前日期起，期初值=${KEY_X}，
 * 依次用期初值减去后续每天的需求${KEY_Y}，直到不足时，
 * 记录连续减下来的天数，从而获得覆盖天数。
 *
 * 边界处理：
 *   - ${KEY_X} <= 0 → 返回0（无期初值则无法覆盖）
 *   - 计算窗口 = 总天数 - 当前日期索引 - 1（即当前之后到计划结束）
 *   - 每轮循环先判断 ${KEY_X} >= ${KEY_Y}：
 *     - 足够：覆盖天数+1，${KEY_X} -= ${KEY_Y}，继续下一天
 *     - 不足：覆盖天数+${KEY_X}/${KEY_Y}（小数），停止循环
 *   - ${KEY_X} 足够但已到窗口末尾 → 表示无限覆盖，返回InfiniteCover
 *   - InfiniteCover为0且出现无限覆盖时，返回窗口天数
 */
public class CvgFunction implements FormulaFunction {

    private static final String FUNC_NAME = "CVG";
    /** 计算精度上下文 */
    private static final MathContext MATH_CTX = MathContext.DECIMAL128;
    private static final Log logger = LogFactory.getLog(CvgFunction.class);

    @Override
    public String name() {
        return FUNC_NAME;
    }

    @Override
    public int minArgs() {
        return 2;
    }

    @Override
    public int maxArgs() {
        return 3;
    }

    @Override
    public BigDecimal apply(List<AstNode> args, EvaluationContext ctx, FormulaEvaluator evaluator) {
        AstNode arg1 = args.get(0);
        AstNode arg2 = args.get(1);

        if (!(arg1 instanceof VariableRef) || !(arg2 instanceof VariableRef)) {
            throw new KDBizException(ResManager.loadKDString("CVG函数的参数1和参数2必须是变量引用，如CVG(${KEY_X}, ${KEY_Y}, 999)", "CvgFunction_0", "mpscmm-msplan-business", new Object[0]));
        }

        String ki1Number = ((VariableRef) arg1).getVariableName();
        String ki2Number = ((VariableRef) arg2).getVariableName();

        // 无限覆盖值（默认0：使用实际剩余天数）
        int infiniteCover = 0;
        if (args.size() > 2) {
            // The third argument is evaluated like any expression and must come out as a whole
            // number, else evaluateIntArg throws.
            infiniteCover = evaluateIntArg(args.get(2), ctx, evaluator);
        }

        // ${KEY_X}不大于0 → 返回0
        BigDecimal ki1Value = ctx.getValue(ki1Number);
        if (ki1Value.compareTo(BigDecimal.ZERO) <= 0) {
            return BigDecimal.ZERO;
        }

        BigDecimal remaining = ki1Value;
        BigDecimal dos = BigDecimal.ZERO;
        // 窗口：当前到计划结束的总天数（不包含当前日期）
        int maxOffset = ctx.getDateColumns().size() - ctx.getCurrentDateIndex() - 1;

        for (int offset = 1; offset <= maxOffset; offset++) {
            BigDecimal demand = ctx.getValueAtDayOffset(ki2Number, offset);
            // Trace: stock 10 with demands 4, 4, 4 covers days one and two (remaining 6, then 2),
            // then adds 2/4 on day three for 2.5. A zero or negative demand still counts as a full
            // day and leaves the stock the same or raises it.
            if (remaining.compareTo(demand) >= 0) {
                dos = dos.add(BigDecimal.ONE);
                remaining = remaining.subtract(demand);
            } else {
                if (demand.compareTo(BigDecimal.ZERO) > 0) {
                    dos = dos.add(remaining.divide(demand, MATH_CTX));
                }
                // Zeroing the stock records that it ran out, so the check below does not treat
                // this as infinite cover.
                remaining = BigDecimal.ZERO;
                break;
            }
        }

        // Stock still above zero after the whole window was never exhausted; for example, stock 10
        // with demands 2, 2, 2 ends at 4 and returns the third argument, or 3 when that argument
        // is 0 or absent.
        if (remaining.compareTo(BigDecimal.ZERO) > 0) {
            // 无限覆盖：返回配置值或窗口天数
            if (infiniteCover > 0) {
                return BigDecimal.valueOf(infiniteCover);
            }
            return BigDecimal.valueOf(maxOffset);
        }

        return dos;
    }

    /**
     * 安全地将表达式求值为整数参数。
     * NumberLiteral 和 UnaryExpression 均可正确求值。
     */
    private int evaluateIntArg(AstNode arg, EvaluationContext ctx, FormulaEvaluator evaluator) {
        BigDecimal value = evaluator.evaluate(arg, ctx);
        // stripTrailingZeros plus toPlainString turns 999.00 into "999" and 1E+3 into "1000",
        // while 2.5 stays "2.5" and fails to parse.
        String text = value.stripTrailingZeros().toPlainString();
        try {
            return Integer.parseInt(text);
        } catch (NumberFormatException e) {
            String msg = String.format(ResManager.loadKDString("CVG函数的整数参数值不合法: %s", "CvgFunction_2", "mpscmm-msplan-business", new Object[0]), text);
            logger.error(msg, e);
            throw new KDBizException(msg);
        }
    }

    @Override
    public Set<Integer> getCrossPeriodArgIndices() {
        // 参数index1（第二个参数，${KEY_Y}/需求指标）是跨期变量
        return Collections.singleton(1);
    }

    @Override
    public List<String> validateArgs(List<AstNode> args) {
        List<String> errors = new ArrayList<>(4);
        // 参数个数校验
        errors.addAll(FormulaFunction.super.validateArgs(args));
        // Type checks are skipped when the count is wrong, so a malformed call reports only the
        // count message.
        if (!errors.isEmpty()) {
            return errors;
        }
        // 参数1和参数2：必须是 VariableRef
        if (args.size() >= 2) {
            if (!(args.get(0) instanceof VariableRef) || !(args.get(1) instanceof VariableRef)) {
                errors.add(ResManager.loadKDString("CVG函数的参数1和参数2必须是变量引用，如CVG(${KEY_X}, ${KEY_Y}, 999)", "CvgFunction_0", "mpscmm-msplan-business", new Object[0]));
            }
        }

        // 参数3（如果存在）：必须是数字字面量且为非负整数
        if (args.size() >= 3) {
            if (!(args.get(2) instanceof NumberLiteral)) {
                errors.add(ResManager.loadKDString("CVG函数的参数3（InfiniteCover）必须是非负整数", "CvgFunction_1", "mpscmm-msplan-business", new Object[0]));
            } else {
                BigDecimal val = ((NumberLiteral) args.get(2)).getValue();
                // A scale above zero after stripping trailing zeros means a fractional part, so
                // 5.0 passes and 5.5 is rejected.
                if (val.compareTo(BigDecimal.ZERO) < 0 || val.stripTrailingZeros().scale() > 0) {
                    errors.add(ResManager.loadKDString("CVG函数的参数3（InfiniteCover）必须是非负整数", "CvgFunction_1", "mpscmm-msplan-business", new Object[0]));
                }
            }
        }

        return errors;
    }

}
