/*
 * Two severities a validation error can carry: error or warning.
 */
package kd.mpscmm.msplan.business.planworkbench.formula.validate;

/**
 * 校验错误级别。
 */
public enum ErrorLevel {
    ERROR,
    WARNING
}
