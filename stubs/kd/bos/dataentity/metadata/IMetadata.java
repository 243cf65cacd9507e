// Stand-in of the form platform: something of the metadata, with its name.
package kd.bos.dataentity.metadata;

public interface IMetadata {

	String getName();
}
