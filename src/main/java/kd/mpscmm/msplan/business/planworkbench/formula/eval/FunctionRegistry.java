/*
 * Keeps one shared table of formula functions keyed by upper-cased name, preloaded with PREV and
 * CVG, which the evaluator consults by name when a call is evaluated.
 */
package kd.mpscmm.msplan.business.planworkbench.formula.eval;

import java.util.HashMap;
import java.util.Map;

import kd.mpscmm.msplan.business.planworkbench.formula.eval.func.CvgFunction;
import kd.mpscmm.msplan.business.planworkbench.formula.eval.func.PrevFunction;

/**
 * 公式函数注册表。
 * 单例模式，默认注册 PREV 和 CVG 函数，
 * 扩展时只需调用 register() 注册新函数，无需修改调度逻辑。
 */
public class FunctionRegistry {

    private static final FunctionRegistry INSTANCE = new FunctionRegistry();

    private final Map<String, FormulaFunction> functions = new HashMap<>(4);

    private FunctionRegistry() {
        register(new PrevFunction());
        register(new CvgFunction());
    }

    public static FunctionRegistry getInstance() {
        return INSTANCE;
    }

    /** 注册函数 */
    public void register(FormulaFunction function) {
        // Names are upper-cased on both store and lookup, so "prev" and "PREV" match, and
        // registering a name again replaces the earlier function.
        functions.put(function.name().toUpperCase(), function);
    }

    /** 按函数名获取（忽略大小写） */
    public FormulaFunction get(String name) {
        return functions.get(name.toUpperCase());
    }

    /** 是否已注册 */
    public boolean isRegistered(String name) {
        return functions.containsKey(name.toUpperCase());
    }

}
