// Stand-in of the form platform: listens to pictures uploaded and removed.
package kd.bos.form.control.events;

public interface UploadListener {

	void upload(UploadEvent evt);

	void remove(UploadEvent evt);
}
