/*
 * Stand-in for the host platform's MessageBoxResult. The OK button of an OKCancel box answers Yes.
 */
package kd.bos.form;

public enum MessageBoxResult {
    Yes, No, Cancel
}
