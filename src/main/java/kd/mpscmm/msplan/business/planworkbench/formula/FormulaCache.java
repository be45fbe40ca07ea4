package kd.mpscmm.msplan.business.planworkbench.formula;

import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import kd.mpscmm.msplan.business.planworkbench.formula.ast.AstNode;

/**
 * 公式编译缓存 — 将公式字符串解析为 AST 结构并缓存，避免重复解析。
 * 线程安全的单例实现，按公式字符串缓存。
 */
public class FormulaCache {

    private static final FormulaCache INSTANCE = new FormulaCache();

    /** 缓存容器：key=公式字符串，value=解析后的 AST */
    private final ConcurrentHashMap<String, AstNode> cache;

    private FormulaCache() {
        this.cache = new ConcurrentHashMap<>(16);
    }

    public static FormulaCache getInstance() {
        return INSTANCE;
    }

    /**
     * 获取已缓存的 AST，若不存在则通过 parser 解析并缓存后返回。
     *
     * @param formula 公式字符串
     * @param parser  解析函数（由 FormulaEngine 注入）
     * @return AST 根节点
     */
    public AstNode computeIfAbsent(String formula, Function<String, AstNode> parser) {
        // Runs the parser at most once per formula, even under concurrent calls. A parse exception
        // propagates and caches nothing, so the same bad formula is parsed again next time.
        return cache.computeIfAbsent(formula, parser);
    }

    /**
     * 清除缓存。
     */
    public void clear() {
        cache.clear();
    }
}
