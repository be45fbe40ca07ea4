/*
 * Walks formula trees with visitors to gather variable names, function names or function-call
 * nodes. collectDirectVariables is the only walk that consults FunctionRegistry, skipping argument
 * positions a function marks as cross-period. buildDependencyGraph applies it to every formula,
 * and TopologicalSorter uses that graph to order formulas. Every walk visits left before right and
 * arguments in order, so results follow first appearance in the formula text.
 */
package kd.mpscmm.msplan.business.planworkbench.formula.analyze;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.mpscmm.msplan.business.planworkbench.formula.ast.AstNode;
import kd.mpscmm.msplan.business.planworkbench.formula.ast.BinaryExpression;
import kd.mpscmm.msplan.business.planworkbench.formula.ast.FunctionCall;
import kd.mpscmm.msplan.business.planworkbench.formula.ast.NumberLiteral;
import kd.mpscmm.msplan.business.planworkbench.formula.ast.UnaryExpression;
import kd.mpscmm.msplan.business.planworkbench.formula.ast.VariableRef;
import kd.mpscmm.msplan.business.planworkbench.formula.eval.FormulaFunction;
import kd.mpscmm.msplan.business.planworkbench.formula.eval.FunctionRegistry;

/**
 * 依赖分析器 — 从 AST 中分析变量依赖关系。
 */
public class DependencyAnalyzer {

    /**
     * 收集 AST 中直接引用的变量（去重，保持顺序），跳过函数的跨期参数。
     *
     * @param node AST 根节点
     * @return 去重后的变量名集合（如 ["A1", "A2"]）
     */
    public static Set<String> collectDirectVariables(AstNode node) {
        // A LinkedHashSet keeps first-seen order and drops repeats: "A1+A2*A1" yields [A1, A2].
        final Set<String> vars = new LinkedHashSet<>(8);
        node.accept(new AstNode.Visitor<Void>() {
            @Override
            public Void visit(NumberLiteral n) {
                return null;
            }

            @Override
            public Void visit(VariableRef n) {
                vars.add(n.getVariableName());
                return null;
            }

            @Override
            public Void visit(BinaryExpression n) {
                n.getLeft().accept(this);
                n.getRight().accept(this);
                return null;
            }

            @Override
            public Void visit(UnaryExpression n) {
                n.getOperand().accept(this);
                return null;
            }

            @Override
            public Void visit(FunctionCall n) {
                // An unregistered function name gets an empty index set, so all of its arguments
                // are treated as direct dependencies.
                FormulaFunction func = FunctionRegistry.getInstance().get(n.getName());
                Set<Integer> crossPeriodIndices = func != null
                        ? func.getCrossPeriodArgIndices()
                        : Collections.<Integer>emptySet();
                List<AstNode> args = n.getArgs();
                for (int i = 0; i < args.size(); i++) {
                    // Indices are zero-based argument positions. If index 1 is cross-period in
                    // f(A1, A2), only A1 is collected. Variables used only there do not count as
                    // same-period dependencies, so they add no edges to the dependency graph.
                    if (!crossPeriodIndices.contains(i)) {
                        args.get(i).accept(this);
                    }
                }
                return null;
            }
        });
        return vars;
    }

    /**
     * 构建依赖图：每个公式编号 → 其直接引用的变量集合。
     *
     * @param formulaAsts 公式编号 → AST 根节点的映射
     * @return 依赖图（公式编号 → 直接引用的变量名集合）
     */
    public static Map<String, Set<String>> buildDependencyGraph(Map<String, AstNode> formulaAsts) {
        // Each formula number maps to its direct variables, and entries keep the input map's
        // iteration order. Map values are not checked here; a null tree fails on its accept call.
        Map<String, Set<String>> graph = new LinkedHashMap<>(formulaAsts.size());
        for (Map.Entry<String, AstNode> entry : formulaAsts.entrySet()) {
            String number = entry.getKey();
            AstNode ast = entry.getValue();
            Set<String> deps = collectDirectVariables(ast);
            graph.put(number, deps);
        }
        return graph;
    }

    /**
     * 收集 AST 中所有引用的变量名（包括 crossPeriod 参数中的变量，去重）。
     *
     * @param node AST 根节点
     * @return 所有变量名
     */
    public static Set<String> collectAllVariables(AstNode node) {
        // Unlike collectDirectVariables, this walk ignores FunctionRegistry and descends into
        // every function argument, cross-period positions included.
        final Set<String> vars = new LinkedHashSet<>(8);
        node.accept(new AstNode.Visitor<Void>() {
            @Override
            public Void visit(NumberLiteral n) { return null; }
            @Override
            public Void visit(VariableRef n) { vars.add(n.getVariableName()); return null; }
            @Override
            public Void visit(BinaryExpression n) {
                n.getLeft().accept(this);
                n.getRight().accept(this);
                return null;
            }
            @Override
            public Void visit(UnaryExpression n) {
                n.getOperand().accept(this);
                return null;
            }
            @Override
            public Void visit(FunctionCall n) {
                for (AstNode arg : n.getArgs()) {
                    arg.accept(this);
                }
                return null;
            }
        });
        return vars;
    }

    /**
     * 收集 AST 中所有函数调用名（去重）。
     *
     * @param node AST 根节点
     * @return 函数名集合
     */
    public static Set<String> collectFunctionNames(AstNode node) {
        final Set<String> names = new LinkedHashSet<>(4);
        node.accept(new AstNode.Visitor<Void>() {
            @Override
            public Void visit(NumberLiteral n) { return null; }
            @Override
            public Void visit(VariableRef n) { return null; }
            @Override
            public Void visit(BinaryExpression n) {
                n.getLeft().accept(this);
                n.getRight().accept(this);
                return null;
            }
            @Override
            public Void visit(UnaryExpression n) {
                n.getOperand().accept(this);
                return null;
            }
            @Override
            public Void visit(FunctionCall n) {
                // The name is added before the arguments are visited, so in f(g(A1)) the result is
                // [f, g]; a repeated name is kept once.
                names.add(n.getName());
                for (AstNode arg : n.getArgs()) {
                    arg.accept(this);
                }
                return null;
            }
        });
        return names;
    }

    /**
     * 收集 AST 中所有函数调用节点。
     */
    public static List<FunctionCall> collectFunctionCalls(AstNode node) {
        final List<FunctionCall> calls = new ArrayList<>(4);
        node.accept(new AstNode.Visitor<Void>() {
            @Override
            public Void visit(NumberLiteral n) { return null; }
            @Override
            public Void visit(VariableRef n) { return null; }
            @Override
            public Void visit(BinaryExpression n) {
                n.getLeft().accept(this);
                n.getRight().accept(this);
                return null;
            }
            @Override
            public Void visit(UnaryExpression n) {
                n.getOperand().accept(this);
                return null;
            }
            @Override
            public Void visit(FunctionCall n) {
                // This is a list, so repeated calls each appear. A call node is added before its
                // nested calls, which gives pre-order: outer calls come before the calls inside
                // them.
                calls.add(n);
                for (AstNode arg : n.getArgs()) {
                    arg.accept(this);
                }
                return null;
            }
        });
        return calls;
    }
}
