// Stand-in of the form platform: a text in several languages.
package kd.bos.dataentity.entity;

public interface ILocaleString {

	String getLocaleValue();
}
