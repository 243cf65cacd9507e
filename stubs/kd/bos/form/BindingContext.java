// Stand-in of the form platform: the data a control is bound with.
package kd.bos.form;

public class BindingContext {
}
