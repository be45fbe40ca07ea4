/*
 * Lists the kinds of lexical token a formula tokenizer emits, from number literals and operators
 * to the end marker.
 */
package kd.mpscmm.msplan.business.planworkbench.formula.token;

/**
 * Token 类型枚举
 */
public enum TokenType {
    NUMBER,     // 数字字面量
    VAR,        // 变量引用
    PLUS,       // +
    MINUS,      // -
    STAR,       // *
    SLASH,      // /
    LPAREN,     // (
    RPAREN,     // )
    COMMA,      // ,
    IDENT,      // 函数名/标识符
    EOF         // 结束标记
}
