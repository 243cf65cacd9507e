// Stand-in of the form platform: the margins of a control built at run time.
package kd.bos.metadata.form;

public class Margin {

	private String top;
	private String bottom;
	private String left;
	private String right;

	public void setTop(String top) {
		this.top = top;
	}

	public void setBottom(String bottom) {
		this.bottom = bottom;
	}

	public void setLeft(String left) {
		this.left = left;
	}

	public void setRight(String right) {
		this.right = right;
	}

	@Override
	public String toString() {
		return top + " " + right + " " + bottom + " " + left;
	}
}
