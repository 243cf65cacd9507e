// Stand-in of the form platform: what a mobile list (bos_moblist) is opened with.
package kd.bos.list;

public class MobileListShowParameter extends ListShowParameter {
}
