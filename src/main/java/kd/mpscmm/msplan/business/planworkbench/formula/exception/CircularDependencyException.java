/*
 * Unchecked exception that carries a dependency cycle as a list of variable codes; the constructor
 * appends the list's string form to the message after a colon and keeps the list for getCyclePath.
 */
package kd.mpscmm.msplan.business.planworkbench.formula.exception;

import java.util.List;

/**
 * 循环依赖异常。
 * <p>
 * 当公式变量依赖图存在环时抛出，携带循环路径信息。
 * </p>
 */
public class CircularDependencyException extends RuntimeException {

    /**
     * 循环路径（变量编码列表），如 [A, B, C, A]。
     */
    private final List<String> cyclePath;

    public CircularDependencyException(String message, List<String> cyclePath) {
        super(message + ": " + cyclePath);
        this.cyclePath = cyclePath;
    }

    /**
     * 返回循环路径。
     */
    public List<String> getCyclePath() {
        return cyclePath;
    }
}
