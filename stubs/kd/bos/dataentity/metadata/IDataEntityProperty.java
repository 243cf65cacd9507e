// Stand-in of the form platform: a property of a record type.
package kd.bos.dataentity.metadata;

public interface IDataEntityProperty extends IMetadata {
}
