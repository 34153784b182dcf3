/*
 * Declares three operations: cancel, resume, and attaching an UploadEvent.
 */
package upload;

import event.UploadEvent;

public interface UploadListener {

  public void cancel();

  public void resume();

  public void setListener(UploadEvent event);
}
