// Stand-in of the form platform: the operation column of an entry grid.
package kd.bos.form.control;

public class OperationColumn extends Control {
}
