// Stand-in of the form platform: listens to the cells of an entry grid made ready to show.
package kd.bos.entity.datamodel.events;

public interface PackageDataListener {

	void packageData(PackageDataEvent e);
}
