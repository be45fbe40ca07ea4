/*
 * Mutable holder for data worked out before any dimension group is processed. It holds the
 * id-to-number mapping, the parsed formula trees, the formula indicator numbers in dependency
 * order, and every day of the planning periods. Each field starts null and is filled through
 * setters. Nothing here checks that sortedNumbers and formulaAsts cover the same indicators, so
 * whoever fills the holder must keep them consistent.
 */
package kd.mpscmm.msplan.business.planworkbench.orchestrate.model;

import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.mpscmm.msplan.business.planworkbench.formula.ast.AstNode;

/**
 * 计算预处理上下文
 *
 * <p>由 prepare() 生成一次，供各维度分组的计算复用。
 */
public class PreparedContext {

    /**
     * 指标ID -> 指标编码
     */
    private Map<Long, String> idToNumber;

    /**
     * 公式指标编码 -> 公式 AST
     */
    private Map<String, AstNode> formulaAsts;

    /**
     * 按依赖拓扑排序后的公式指标编码
     */
    private List<String> sortedNumbers;

    /**
     * 计划期间内的逐日日期列表
     */
    private List<Date> allDates;

    public Map<Long, String> getIdToNumber() {
        return idToNumber;
    }

    public void setIdToNumber(Map<Long, String> idToNumber) {
        this.idToNumber = idToNumber;
    }

    public Map<String, AstNode> getFormulaAsts() {
        return formulaAsts;
    }

    public void setFormulaAsts(Map<String, AstNode> formulaAsts) {
        this.formulaAsts = formulaAsts;
    }

    public List<String> getSortedNumbers() {
        return sortedNumbers;
    }

    public void setSortedNumbers(List<String> sortedNumbers) {
        this.sortedNumbers = sortedNumbers;
    }

    public List<Date> getAllDates() {
        return allDates;
    }

    public void setAllDates(List<Date> allDates) {
        this.allDates = allDates;
    }
}
