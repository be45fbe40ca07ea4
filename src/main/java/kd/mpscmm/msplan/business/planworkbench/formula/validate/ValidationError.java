/*
 * Immutable record of one validation problem: severity, category, localized message, position and
 * the indicator number it belongs to. Every caller in FormulaValidator passes -1 for position, and
 * the three-argument constructor also leaves the indicator number null.
 */
package kd.mpscmm.msplan.business.planworkbench.formula.validate;

/**
 * 校验错误信息。
 */
public class ValidationError {

    private final ErrorLevel level;
    private final ErrorType type;
    private final String message;
    private final int position;
    private final String indicatorNumber;

    public ValidationError(ErrorLevel level, ErrorType type, String message,
                           int position, String indicatorNumber) {
        this.level = level;
        this.type = type;
        this.message = message;
        this.position = position;
        this.indicatorNumber = indicatorNumber;
    }

    /**
     * Used for errors that belong to no single indicator, such as a dependency cycle.
     */
    public ValidationError(ErrorLevel level, ErrorType type, String message) {
        this(level, type, message, -1, null);
    }

    public ErrorLevel getLevel() {
        return level;
    }

    public ErrorType getType() {
        return type;
    }

    public String getMessage() {
        return message;
    }

    public int getPosition() {
        return position;
    }

    public String getIndicatorNumber() {
        return indicatorNumber;
    }

    @Override
    public String toString() {
        return "ValidationError{" + level + " " + type + ": " + message + "}";
    }
}
