/*
 * Takes a formula string through lexing, parsing and evaluation behind one shared instance. parse
 * turns text into a tree with FormulaLexer and then FormulaParser, and keeps the result in the
 * FormulaCache singleton so each distinct string is parsed once. evaluate passes a tree and an
 * EvaluationContext to the single FormulaEvaluator created with the engine and reused on every
 * call.
 */
package kd.mpscmm.msplan.business.planworkbench.formula;

import java.math.BigDecimal;
import java.util.List;
import java.util.function.Function;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.mpscmm.msplan.business.planworkbench.formula.ast.AstNode;
import kd.mpscmm.msplan.business.planworkbench.formula.eval.EvaluationContext;
import kd.mpscmm.msplan.business.planworkbench.formula.eval.FormulaEvaluator;
import kd.mpscmm.msplan.business.planworkbench.formula.lexer.FormulaLexer;
import kd.mpscmm.msplan.business.planworkbench.formula.parser.FormulaParser;
import kd.mpscmm.msplan.business.planworkbench.formula.token.Token;

/**
 * 公式引擎门面 — 统一管理公式解析到求值的完整流水线。
 * 内置 AST 编译缓存（按公式字符串），避免重复解析。
 */
public final class FormulaEngine {

    private static final FormulaEngine INSTANCE = new FormulaEngine();

    private final FormulaEvaluator evaluator;

    private FormulaEngine() {
        this.evaluator = new FormulaEvaluator();
    }

    public static FormulaEngine getInstance() {
        return INSTANCE;
    }

    /**
     * 解析公式字符串为 AST（优先使用缓存）。
     *
     * @param formula 公式字符串（如 "A1+A2*0.5"）
     * @return AST 根节点（已缓存，可安全复用）
     */
    public AstNode parse(String formula) {
        // Null, empty or whitespace-only input is rejected here, so such strings never become
        // cache keys.
        if (formula == null || formula.trim().isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("公式不能为空", "FormulaEngine_0", "mpscmm-msplan-business", new Object[0]));
        }
        // The key is the untrimmed string, so "A1+A2" and " A1+A2" are parsed and stored
        // separately; if the lexer or parser throws, nothing is stored and the exception reaches
        // the caller.
        return FormulaCache.getInstance().computeIfAbsent(formula, new Function<String, AstNode>() {
            @Override
            public AstNode apply(final String f) {
                FormulaLexer lexer = new FormulaLexer(f);
                List<Token> tokens = lexer.tokenize();
                FormulaParser parser = new FormulaParser(tokens);
                return parser.parse();
            }
        });
    }

    /**
     * 求值 AST。
     *
     * @param ast AST 根节点
     * @param ctx 求值上下文
     * @return 计算结果
     */
    public BigDecimal evaluate(AstNode ast, EvaluationContext ctx) {
        return evaluator.evaluate(ast, ctx);
    }
}
