/*
 * Stand-in for the host platform's BillShowParameter: a bill form to open on one record.
 */
package kd.bos.bill;

import kd.bos.form.FormShowParameter;

public class BillShowParameter extends FormShowParameter {
    private String appId;
    private Object pkId;
    private OperationStatus status;

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public Object getPkId() {
        return pkId;
    }

    public void setPkId(Object pkId) {
        this.pkId = pkId;
    }

    public OperationStatus getStatus() {
        return status;
    }

    public void setStatus(OperationStatus status) {
        this.status = status;
    }
}
