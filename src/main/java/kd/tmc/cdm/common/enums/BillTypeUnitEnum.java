package kd.tmc.cdm.common.enums;

/**
 * The unit of a bill type's default validity period (its "defaultunit").
 */
public enum BillTypeUnitEnum {
    MONTH("month"),
    DAY("day");

    private final String value;

    BillTypeUnitEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
