// Stand-in of the form platform: a container of controls.
package kd.bos.form.container;

import kd.bos.form.control.Control;

public class Container extends Control {
}
