/*
 * Computes the plan workbench's system-calculated indicators over per-dimension daily data.
 * prepare does the shared work once: it selects the formula indicators, parses them, rejects
 * unknown functions, unknown variable numbers and cycles by throwing KDBizException, sorts the
 * formulas and builds the day list. evaluateGroup then runs each sorted formula over every day
 * with a fresh EvaluationContext per group, optionally rounding through a PrecisionResolver.
 * calculate chains prepare with a loop over an iterator and a sink, while calculateOne lets
 * callers reuse one PreparedContext for groups they supply one at a time.
 */
package kd.mpscmm.msplan.business.planworkbench.orchestrate;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Set;
import java.util.function.BiConsumer;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.mpscmm.common.enums.KeyIndicatorTypeEnum;
import kd.mpscmm.common.planscheme.model.Keyindicator;
import kd.mpscmm.common.planscheme.model.PlanPeriod;
import kd.mpscmm.msplan.business.planworkbench.formula.FormulaEngine;
import kd.mpscmm.msplan.business.planworkbench.formula.analyze.DependencyAnalyzer;
import kd.mpscmm.msplan.business.planworkbench.formula.analyze.TopologicalSorter;
import kd.mpscmm.msplan.business.planworkbench.formula.ast.AstNode;
import kd.mpscmm.msplan.business.planworkbench.formula.eval.EvaluationContext;
import kd.mpscmm.msplan.business.planworkbench.formula.eval.FunctionRegistry;
import kd.mpscmm.msplan.business.planworkbench.formula.precision.PrecisionConfig;
import kd.mpscmm.msplan.business.planworkbench.formula.precision.PrecisionResolver;
import kd.mpscmm.msplan.business.planworkbench.orchestrate.model.DimGroupData;
import kd.mpscmm.msplan.business.planworkbench.orchestrate.model.PreparedContext;

/**
 * 计划看板数据计算编排器。
 * <p>
 * 将公式解析、依赖排序、日期序列构建等前置工作与分组级计算解耦。
 * 使用方只需调用 {@link #prepare} 一次，
 * 然后对每个维度分组调用 {@link #calculateOne} 即可。
 * </p>
 */
public class PlanWorkbenchCalculationOrchestrator {

    private static final Log logger = LogFactory.getLog(PlanWorkbenchCalculationOrchestrator.class);

    /**
     * 单步准备：解析公式、校验、排序、构建日期序列。
     *
     * @param keyIndicators 关键指标列表
     * @param planPeriods   计划期间
     * @return 可复用的预计算上下文
     */
    public static PreparedContext prepare(List<Keyindicator> keyIndicators,
                                          List<PlanPeriod> planPeriods) {
        PreparedContext prepared = new PreparedContext();
        FormulaEngine engine = FormulaEngine.getInstance();

        // 1) 构建 idToNumber 映射 + 提取 SYS_CALC 公式指标
        Map<Long, String> idToNumber = new HashMap<>(keyIndicators.size());
        // LinkedHashMap keeps the indicators' list order, which fixes the order of parsing and of
        // the checks below and so which failure is reported first; a repeated number keeps its
        // first position but takes the later indicator.
        Map<String, Keyindicator> formulaIndicators = new LinkedHashMap<>(keyIndicators.size());
        for (Keyindicator ki : keyIndicators) {
            // Indicators without a number are left out of this map, so no formula can reference
            // them.
            if (ki.getNumber() != null) {
                idToNumber.put(ki.getId(), ki.getNumber());
            }
            // Only system-calculated indicators with a non-blank formula and a number are
            // evaluated; the others serve only as valid variable names.
            if (KeyIndicatorTypeEnum.SYS_CALC.getValue().equals(ki.getType())
                    && StringUtils.isNotBlank(ki.getFormula())
                    && ki.getNumber() != null) {
                formulaIndicators.put(ki.getNumber(), ki);
            }
        }

        prepared.setIdToNumber(idToNumber);

        // With no formulas the context still gets empty, non-null collections and the real day
        // list, so callers can read them without null checks.
        if (formulaIndicators.isEmpty()) {
            prepared.setFormulaAsts(new LinkedHashMap<String, AstNode>(0));
            prepared.setSortedNumbers(new ArrayList<String>(0));
            prepared.setAllDates(buildDateList(planPeriods));
            return prepared;
        }

        // 2) 解析所有公式 AST（单次，可复用）— 解析失败时抛出异常阻断后续操作
        Map<String, AstNode> formulaAsts = new LinkedHashMap<>(formulaIndicators.size());
        // The checks run as separate passes: every formula is parsed before any function is
        // checked, so a syntax error anywhere is reported ahead of an unknown function elsewhere.
        for (Map.Entry<String, Keyindicator> entry : formulaIndicators.entrySet()) {
            try {
                AstNode ast = engine.parse(entry.getValue().getFormula());
                formulaAsts.put(entry.getKey(), ast);
            } catch (RuntimeException e) {
                String msg = String.format(ResManager.loadKDString(
                        "公式解析失败，关键数据[%s]",
                        "PlanWorkbenchCalculationOrchestrator_0", "mpscmm-msplan-business", new Object[0]),
                        entry.getKey());
                logger.error(msg, e);
                throw new KDBizException(msg);
            }
        }
        prepared.setFormulaAsts(formulaAsts);

        // 2a) 函数合法性校验
        FunctionRegistry funcRegistry = FunctionRegistry.getInstance();
        for (Map.Entry<String, AstNode> entry : formulaAsts.entrySet()) {
            Set<String> funcNames = DependencyAnalyzer.collectFunctionNames(entry.getValue());
            // The first unregistered function stops preparation at once; unlike FormulaValidator,
            // problems are not collected.
            for (String funcName : funcNames) {
                if (!funcRegistry.isRegistered(funcName)) {
                    String msg = String.format(ResManager.loadKDString(
                            "关键数据[%1$s]使用了未定义的函数: %2$s",
                            "FormulaValidator_4", "mpscmm-msplan-business", new Object[0]),
                            entry.getKey(), funcName);
                    logger.error(msg);
                    throw new KDBizException(msg);
                }
            }
        }

        // 2b) 变量编码合法性校验
        Set<String> availableNumbers = new HashSet<>(idToNumber.values());
        for (Map.Entry<String, AstNode> entry : formulaAsts.entrySet()) {
            Set<String> vars = DependencyAnalyzer.collectAllVariables(entry.getValue());
            for (String var : vars) {
                if (!availableNumbers.contains(var)) {
                    String msg = String.format(ResManager.loadKDString(
                            "关键数据[%1$s]引用了不存在的指标编码: %2$s",
                            "PlanWorkbenchCalculationOrchestrator_4", "mpscmm-msplan-business", new Object[0]),
                            entry.getKey(), var);
                    logger.error(msg);
                    throw new KDBizException(msg);
                }
            }
        }

        // 3) 拓扑排序（只做一次）— 循环依赖时抛出异常
        List<String> sortedNumbers;
        try {
            // The sorted list sets the evaluation order in evaluateGroup; any runtime exception
            // from sorting is reported as a circular dependency and stops preparation.
            sortedNumbers = TopologicalSorter.sort(formulaAsts);
        } catch (RuntimeException e) {
            String msg = ResManager.loadKDString(
                    "公式定义中关键数据存在循环依赖，跳过公式计算",
                    "PlanWorkbenchCalculationOrchestrator_1", "mpscmm-msplan-business", new Object[0]);
            logger.error(msg, e);
            throw new KDBizException(msg);
        }
        prepared.setSortedNumbers(sortedNumbers);

        // 4) 构建日期序列
        prepared.setAllDates(buildDateList(planPeriods));

        return prepared;
    }

    /**
     * 一站式流式计算。
     * <p>
     * 内部循环每个维度分组，计算后调用 outputSink.accept 输出。
     * </p>
     *
     * @param dimGroupIter  按维度分组的数据迭代器
     * @param keyIndicators 关键指标列表
     * @param planPeriods   计划期间
     * @param precisionResolver 精度解析器（可为 null）
     * @param outputSink    行输出接口
     */
    public static void calculate(Iterator<DimGroupData> dimGroupIter,
                                 List<Keyindicator> keyIndicators,
                                 List<PlanPeriod> planPeriods,
                                 PrecisionResolver precisionResolver,
                                 BiConsumer<String, Map<String, NavigableMap<Date, BigDecimal>>> outputSink) {
        // Returns without calling the sink when the iterator is null or there are no indicators,
        // so no group is emitted.
        if (dimGroupIter == null || keyIndicators == null || keyIndicators.isEmpty()) {
            return;
        }

        // prepare may throw KDBizException before any group is read, so an invalid formula means
        // no output at all.
        PreparedContext prepared = prepare(keyIndicators, planPeriods);

        // Without formulas, each group is passed to the sink unchanged.
        if (prepared.getFormulaAsts() == null || prepared.getFormulaAsts().isEmpty()) {
            // 无公式需要计算，直接输出
            while (dimGroupIter.hasNext()) {
                DimGroupData group = dimGroupIter.next();
                outputSink.accept(group.getDimKey(), group.getDailyData());
            }
            return;
        }

        // 逐分组计算，每个分组独立
        while (dimGroupIter.hasNext()) {
            DimGroupData group = dimGroupIter.next();
            Map<String, NavigableMap<Date, BigDecimal>> dailyData = group.getDailyData();

            // 执行公式计算（每个分组独立的 EvaluationContext）
            evaluateGroup(prepared, dailyData, precisionResolver);

            // 即时输出
            outputSink.accept(group.getDimKey(), dailyData);
        }
    }

    /**
     * 单组计算。
     * <p>
     * 接收已完整组装好的 DimGroupData，执行公式计算并返回结果。
     * </p>
     *
     * @param prepared         预计算上下文（来自 prepare()）
     * @param dimGroup         单个维度分组的数据
     * @param precisionResolver 精度解析器（可为 null）
     * @return 计算后的 dailyData（与输入相同引用，原地更新）
     */
    public static Map<String, NavigableMap<Date, BigDecimal>> calculateOne(
            PreparedContext prepared,
            DimGroupData dimGroup,
            PrecisionResolver precisionResolver) {
        // Returns the same map that getDailyData returned, whether or not any formulas ran.
        Map<String, NavigableMap<Date, BigDecimal>> dailyData = dimGroup.getDailyData();

        // The context must come from prepare; when it has no formulas, nothing is evaluated.
        if (prepared.getFormulaAsts() == null || prepared.getFormulaAsts().isEmpty()) {
            return dailyData;
        }

        evaluateGroup(prepared, dailyData, precisionResolver);
        return dailyData;
    }

    // ==================== 内部方法 ====================

    /**
     * 对指定分组数据执行公式计算。
     */
    private static void evaluateGroup(PreparedContext prepared,
                                      Map<String, NavigableMap<Date, BigDecimal>> dailyData,
                                      PrecisionResolver precisionResolver) {
        FormulaEngine engine = FormulaEngine.getInstance();
        List<Date> allDates = prepared.getAllDates();

        // 每个分组独立的 EvaluationContext
        EvaluationContext ctx = new EvaluationContext(allDates, dailyData);

        // Formulas run in prepare's sorted order, and each finishes every day before the next
        // starts, so a formula runs only after all formulas ahead of it have values set on every
        // day.
        for (String number : prepared.getSortedNumbers()) {
            AstNode ast = prepared.getFormulaAsts().get(number);
            // Numbers in the sorted list that have no parsed formula are skipped.
            if (ast == null) {
                continue;
            }

            // Days run in ascending index order; with an empty day list, no formula is evaluated.
            for (int dateIdx = 0; dateIdx < allDates.size(); dateIdx++) {
                ctx.setCurrentDateIndex(dateIdx);

                BigDecimal result = engine.evaluate(ast, ctx);

                // Precision is resolved per indicator number; a null resolver or a null config
                // leaves the raw result unchanged.
                if (precisionResolver != null) {
                    PrecisionConfig config = precisionResolver.resolve(number);
                    if (config != null) {
                        result = config.apply(result);
                    }
                }

                // The context receives the rounded result, not the raw one, while the index is
                // still at dateIdx.
                ctx.setValue(number, result);
            }
        }
    }

    /**
     * 根据计划期间构建有序的完整日期列表。
     */
    private static List<Date> buildDateList(List<PlanPeriod> planPeriods) {
        // No periods gives an empty day list, which makes evaluateGroup evaluate nothing.
        if (planPeriods == null || planPeriods.isEmpty()) {
            return new ArrayList<>(0);
        }

        Date minDate = null;
        Date maxDate = null;
        // Only the earliest start and the latest end matter: periods spanning days 3 to 5 and days
        // 10 to 12 yield every day from 3 to 12, ten entries, with the gap filled in.
        for (PlanPeriod period : planPeriods) {
            if (minDate == null || period.getStartDate().before(minDate)) {
                minDate = period.getStartDate();
            }
            if (maxDate == null || period.getEndDate().after(maxDate)) {
                maxDate = period.getEndDate();
            }
        }

        if (minDate == null || maxDate == null) {
            return new ArrayList<>(0);
        }

        return enumerateDates(minDate, maxDate);
    }

    /**
     * 枚举 [start, end] 范围内的逐日日期列表（含端点）。
     */
    private static List<Date> enumerateDates(Date start, Date end) {
        // 256 is only the starting capacity; the list grows for longer ranges.
        List<Date> dates = new ArrayList<>(256);
        Calendar cal = Calendar.getInstance();
        cal.setTime(start);
        // Start is cut to midnight in the default time zone so every entry falls on a day
        // boundary; end keeps its time, and because it is never before its own day's midnight,
        // that day is always included.
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);

        Calendar endCal = Calendar.getInstance();
        endCal.setTime(end);

        // Example: a start at 15:30 on day 1 and an end at 00:00 on day 3 give three entries,
        // midnight of days 1, 2 and 3; an end before the start's day gives an empty list.
        while (!cal.after(endCal)) {
            dates.add(cal.getTime());
            cal.add(Calendar.DATE, 1);
        }
        return dates;
    }
}
