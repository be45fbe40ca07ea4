/*
 * Orders formulas so each one comes after every other formula it references directly, using Kahn's
 * in-degree method. Edges come from DependencyAnalyzer.buildDependencyGraph. Only variables that
 * are themselves keys of the input map count. Formulas that cannot be placed are reported in a
 * CircularDependencyException.
 */
package kd.mpscmm.msplan.business.planworkbench.formula.analyze;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.mpscmm.msplan.business.planworkbench.formula.ast.AstNode;
import kd.mpscmm.msplan.business.planworkbench.formula.exception.CircularDependencyException;

/**
 * 拓扑排序与循环检测。
 * 使用 Kahn 算法（基于入度的 BFS）进行拓扑排序。
 */
public class TopologicalSorter {

    /**
     * 对依赖图进行拓扑排序，返回执行顺序。
     *
     * @param formulaAsts 公式 AST 映射
     * @return 拓扑排序后的公式编号列表（被依赖的公式在前，依赖它的公式在后）
     * @throws CircularDependencyException 存在循环依赖时抛出
     */
    public static List<String> sort(Map<String, AstNode> formulaAsts) {
        Map<String, Set<String>> graph = DependencyAnalyzer.buildDependencyGraph(formulaAsts);
        Set<String> formulaNumbers = formulaAsts.keySet();

        // 计算入度：对每个节点，它依赖了多少个其他公式
        Map<String, Integer> inDegree = new HashMap<>(formulaNumbers.size());
        for (String node : formulaNumbers) {
            inDegree.put(node, 0);
        }
        for (Map.Entry<String, Set<String>> entry : graph.entrySet()) {
            String number = entry.getKey();
            if (!formulaNumbers.contains(number)) {
                continue;
            }
            for (String dep : entry.getValue()) {
                if (formulaNumbers.contains(dep)) {
                    // Each formula's in-degree is the number of distinct other formula numbers it
                    // references, since the dependency set holds no repeats. Names that are not
                    // formula keys act as external inputs and add nothing.
                    Integer current = inDegree.get(number);
                    inDegree.put(number, current != null ? current + 1 : 1);
                }
            }
        }

        // 构建反向图：对每个节点，哪些节点依赖它
        Map<String, List<String>> reverseGraph = new HashMap<>(formulaNumbers.size());
        for (String node : formulaNumbers) {
            reverseGraph.put(node, new ArrayList<String>(2));
        }
        for (Map.Entry<String, Set<String>> entry : graph.entrySet()) {
            String number = entry.getKey();
            for (String dep : entry.getValue()) {
                // The edge runs from the referenced formula to the one that uses it. A formula
                // that references itself, such as A1 = A1+1, links to itself, so its in-degree
                // never drops to zero.
                if (formulaNumbers.contains(dep) && reverseGraph.containsKey(dep)) {
                    reverseGraph.get(dep).add(number);
                }
            }
        }

        // BFS：入度为 0 的节点入队
        Queue<String> queue = new LinkedList<>();
        // The queue is seeded in HashMap order, so formulas with no dependency between them may
        // come out in an order unrelated to the input order.
        for (Map.Entry<String, Integer> entry : inDegree.entrySet()) {
            if (entry.getValue() == 0) {
                queue.add(entry.getKey());
            }
        }

        List<String> sorted = new ArrayList<>(formulaNumbers.size());
        while (!queue.isEmpty()) {
            String current = queue.poll();
            sorted.add(current);

            List<String> dependents = reverseGraph.get(current);
            if (dependents != null) {
                for (String dependent : dependents) {
                    Integer degree = inDegree.get(dependent);
                    if (degree != null) {
                        // For example, with A1 = A2+1, A2 = 5 and A3 = A1*A2, the in-degrees are
                        // A1:1, A2:0 and A3:2. Popping A2 lowers A1 to 0 and A3 to 1. Popping A1
                        // lowers A3 to 0, which gives [A2, A1, A3].
                        inDegree.put(dependent, degree - 1);
                        if (degree - 1 == 0) {
                            queue.add(dependent);
                        }
                    }
                }
            }
        }

        if (sorted.size() != formulaNumbers.size()) {
            List<String> cycleNodes = new ArrayList<>(4);
            for (String node : formulaNumbers) {
                // Both the formulas in a cycle and the formulas that depend on them are left
                // unsorted, so all of them are reported; the list follows keySet order.
                if (!sorted.contains(node)) {
                    cycleNodes.add(node);
                }
            }
            throw new CircularDependencyException(
                    ResManager.loadKDString("公式定义中关键数据存在循环依赖", "TopologicalSorter_0", "mpscmm-msplan-business", new Object[0]),
                    cycleNodes);
        }

        return sorted;
    }
}
