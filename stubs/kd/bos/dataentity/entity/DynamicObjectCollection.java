/*
 * Stand-in for the host platform's DynamicObjectCollection: the rows of a query or of an entry.
 */
package kd.bos.dataentity.entity;

import java.util.ArrayList;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {
}
