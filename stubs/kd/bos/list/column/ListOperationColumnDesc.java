// Stand-in of the form platform: a list's operation column.
package kd.bos.list.column;

public class ListOperationColumnDesc {
}
