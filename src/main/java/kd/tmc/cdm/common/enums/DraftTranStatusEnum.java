package kd.tmc.cdm.common.enums;

/**
 * The transfer status of a bill, stored as its code in "draftbilltranstatus".
 */
public enum DraftTranStatusEnum {
    SUCCESS("success");

    private final String value;

    DraftTranStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
