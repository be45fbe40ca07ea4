package kd.mpscmm.msplan.business.planworkbench.formula.validate;

/**
 * 校验错误类型。
 */
public enum ErrorType {
    /** 语法错误 */
    SYNTAX,
    /** 引用了不存在的函数 */
    UNKNOWN_FUNCTION,
    /** 引用了不存在的变量/指标 */
    UNKNOWN_VARIABLE,
    /** 循环依赖 */
    CIRCULAR_DEPENDENCY,
    /** 函数参数不合法 */
    INVALID_FUNCTION_ARGS
}
