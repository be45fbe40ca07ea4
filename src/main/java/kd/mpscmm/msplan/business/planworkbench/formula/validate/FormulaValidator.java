/*
 * Checks a batch of new or edited formulas and collects every problem instead of stopping at the
 * first. Each non-blank formula is parsed once with the shared engine. A parse failure records a
 * syntax error and skips the remaining checks for that formula, while a good AST goes on to the
 * function-name, argument and variable checks. The successful ASTs are then merged over the parsed
 * existing formulas and passed to the topological sorter, whose circular-dependency exception
 * becomes one more error. The result is ok only when no error at all was collected.
 */
package kd.mpscmm.msplan.business.planworkbench.formula.validate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.mpscmm.msplan.business.planworkbench.formula.FormulaEngine;
import kd.mpscmm.msplan.business.planworkbench.formula.analyze.DependencyAnalyzer;
import kd.mpscmm.msplan.business.planworkbench.formula.analyze.TopologicalSorter;
import kd.mpscmm.msplan.business.planworkbench.formula.ast.AstNode;
import kd.mpscmm.msplan.business.planworkbench.formula.ast.FunctionCall;
import kd.mpscmm.msplan.business.planworkbench.formula.eval.FormulaFunction;
import kd.mpscmm.msplan.business.planworkbench.formula.eval.FunctionRegistry;
import kd.mpscmm.msplan.business.planworkbench.formula.exception.CircularDependencyException;

/**
 * 公式校验引擎
 * <p>
 * 对新增/修改的公式集合做综合校验：
 * <ol>
 *   <li>语法校验（parse 是否抛异常）</li>
 *   <li>函数校验（AST 中所有 FUNC 节点名称是否已注册）</li>
 *   <li>变量/指标编码校验（AST 中所有 VAR 节点引用的编码是否存在于给定的指标编码集合）</li>
 *   <li>循环依赖校验（将新公式合并到已有公式集中，检测循环依赖）</li>
 * </ol>
 */
public class FormulaValidator {

    /**
     * Parser shared by the new and the existing formulas; it is used only through parse.
     */
    private final FormulaEngine engine;

    public FormulaValidator(FormulaEngine engine) {
        this.engine = engine;
    }

    /**
     * 校验公式集合。
     * <ul>
     *   <li>formulaMap 为待校验的公式 map（key=指标编码，value=公式文本）</li>
     *   <li>existingFormulas 为已有公式 map（可为 null）</li>
     *   <li>validNumbers 为合法的关键数据编码集合（null 表示不检查变量引用）</li>
     * </ul>
     *
     * @param formulaMap       待校验的公式 map：key=指标编码, value=公式文本
     * @param existingFormulas 已有公式 map：key=指标编码, value=公式文本（可为 null）
     * @param validNumbers     合法的关键数据编码集合（null 表示不检查变量引用）
     * @return 校验结果
     */
    public FormulaValidationResult validate(Map<String, String> formulaMap,
                                            Map<String, String> existingFormulas,
                                            Set<String> validNumbers) {
        List<ValidationError> errors = new ArrayList<>(formulaMap.size());
        // Only formulas that parse are stored here, so a formula with a syntax error takes no part
        // in the later cycle check.
        Map<String, AstNode> parsedAsts = new HashMap<>(formulaMap.size());

        // 1. 对 formulaMap 中的每个公式做语法检查和函数/变量校验
        for (Map.Entry<String, String> entry : formulaMap.entrySet()) {
            String number = entry.getKey();
            String formula = entry.getValue();

            // Blank formulas are neither parsed nor reported, and none of them enters parsedAsts.
            if (StringUtils.isBlank(formula)) {
                continue;
            }

            // 语法校验
            AstNode ast;
            try {
                ast = engine.parse(formula);
                parsedAsts.put(number, ast);
            } catch (Exception e) {
                // Position is always -1 because only the exception message is reported, not a
                // location; continue skips the checks that need a tree.
                errors.add(new ValidationError(
                        ErrorLevel.ERROR, ErrorType.SYNTAX,
                        String.format(ResManager.loadKDString("关键数据[%1$s]公式语法错误: %2$s", "FormulaValidator_1", "mpscmm-msplan-business", new Object[0]), number, e.getMessage()),
                        -1, number));
                continue;
            }

            // 函数校验：检查所有使用的函数是否已注册
            Set<String> funcNames = DependencyAnalyzer.collectFunctionNames(ast);
            FunctionRegistry funcRegistry = FunctionRegistry.getInstance();
            // Names come from a set, so an unknown function used several times in one formula is
            // reported once.
            for (String funcName : funcNames) {
                if (!funcRegistry.isRegistered(funcName)) {
                    errors.add(new ValidationError(
                            ErrorLevel.ERROR, ErrorType.UNKNOWN_FUNCTION,
                            String.format(ResManager.loadKDString("关键数据[%1$s]使用了未定义的函数: %2$s", "FormulaValidator_4", "mpscmm-msplan-business", new Object[0]),
                                    number, funcName), -1, number));
                }
            }

            // 参数校验：对每个函数调用节点，委托给 validateArgs() 校验
            {
                // Every call node is visited, so repeated calls are checked separately; calls to
                // unregistered functions are skipped here because they were already reported
                // above.
                List<FunctionCall> funcCalls = DependencyAnalyzer.collectFunctionCalls(ast);
                for (FunctionCall call : funcCalls) {
                    FormulaFunction func = funcRegistry.get(call.getName());
                    if (func != null) {
                        // Each message from the function's own validateArgs becomes a separate
                        // INVALID_FUNCTION_ARGS error; an empty list adds none.
                        List<String> argErrors = func.validateArgs(call.getArgs());
                        for (String argError : argErrors) {
                            errors.add(new ValidationError(
                                    ErrorLevel.ERROR, ErrorType.INVALID_FUNCTION_ARGS,
                                    String.format(ResManager.loadKDString("关键数据[%1$s]%2$s", "FormulaValidator_5", "mpscmm-msplan-business", new Object[0]),
                                            number, argError), -1, number));
                        }
                    }
                }
            }

            // 变量/指标编码校验 — 收集 AST 中所有 VAR 节点引用的编码，
            // 检查是否存在于给定的指标编码集合中
            Set<String> allVars = DependencyAnalyzer.collectAllVariables(ast);
            for (String var : allVars) {
                // A null validNumbers turns this check off entirely, while an empty set reports
                // every referenced variable.
                if (validNumbers != null && !validNumbers.contains(var)) {
                    errors.add(new ValidationError(
                            ErrorLevel.ERROR, ErrorType.UNKNOWN_VARIABLE,
                            String.format(ResManager.loadKDString("关键数据[%1$s]引用了不存在的关键数据编码: %2$s", "FormulaValidator_2", "mpscmm-msplan-business", new Object[0]), number, var), -1, number));
                }
            }
        }

        // 2. 合并已有公式与已解析的 AST（用于循环依赖检测）
        int existingSize = existingFormulas != null ? existingFormulas.size() : 0;
        Map<String, AstNode> allAsts = new HashMap<>(parsedAsts.size() + existingSize);
        if (existingFormulas != null) {
            for (Map.Entry<String, String> entry : existingFormulas.entrySet()) {
                String formula = entry.getValue();
                if (StringUtils.isBlank(formula)) {
                    continue;
                }
                // Existing formulas are expected to parse: a parse exception here is not caught
                // and propagates out of validate instead of becoming a ValidationError.
                allAsts.put(entry.getKey(), engine.parse(formula));
            }
        }
        // putAll runs last so a new formula replaces the existing one with the same number; for
        // example, editing A to use B while the existing B already uses A is checked against the
        // edited A and reported as a cycle.
        allAsts.putAll(parsedAsts);

        // 3. 循环依赖校验
        try {
            TopologicalSorter.sort(allAsts);
        } catch (CircularDependencyException e) {
            // A cycle adds at most one error, built with the short constructor, so it carries no
            // position or indicator number.
            errors.add(new ValidationError(
                    ErrorLevel.ERROR, ErrorType.CIRCULAR_DEPENDENCY, e.getMessage()));
        }

        // 4. 汇总返回
        return errors.isEmpty()
                ? FormulaValidationResult.ok()
                : FormulaValidationResult.fail(errors);
    }
}
