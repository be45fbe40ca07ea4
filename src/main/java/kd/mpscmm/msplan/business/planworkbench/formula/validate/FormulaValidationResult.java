/*
 * Immutable result of checking a formula, built only through ok() or fail(). ok() gives valid true
 * with an empty list, and fail() gives valid false and keeps the caller's list as given.
 */
package kd.mpscmm.msplan.business.planworkbench.formula.validate;

import java.util.Collections;
import java.util.List;

/**
 * 公式校验结果。
 */
public class FormulaValidationResult {

    private final boolean valid;
    private final List<ValidationError> errors;

    private FormulaValidationResult(boolean valid, List<ValidationError> errors) {
        this.valid = valid;
        this.errors = errors;
    }

    /**
     * 校验通过。
     */
    public static FormulaValidationResult ok() {
        return new FormulaValidationResult(true, Collections.<ValidationError>emptyList());
    }

    /**
     * 校验失败。
     *
     * @param errors 校验错误列表
     */
    public static FormulaValidationResult fail(List<ValidationError> errors) {
        // valid is false even when the list passed in is empty, so test isValid rather than the
        // list size.
        return new FormulaValidationResult(false, errors);
    }

    public boolean isValid() {
        return valid;
    }

    public List<ValidationError> getErrors() {
        return errors;
    }
}
