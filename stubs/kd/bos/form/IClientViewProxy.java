// Stand-in of the form platform: the client's side of a view; a control method called on it.
package kd.bos.form;

public interface IClientViewProxy {

	void invokeControlMethod(String key, String methodName, Object... args);
}
