/*
 * Stand-in for the foundation library's AbstractTmcBillEdit, the base of bill form plugins.
 */
package kd.tmc.fbp.formplugin.edit;

import kd.bos.form.plugin.AbstractFormPlugin;

public class AbstractTmcBillEdit extends AbstractFormPlugin {
}
