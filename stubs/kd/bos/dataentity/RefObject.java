// Stand-in of the form platform: a value handed back through an argument.
package kd.bos.dataentity;

public class RefObject<T> {

	private T value;

	public T getValue() {
		return value;
	}

	public void setValue(T value) {
		this.value = value;
	}
}
