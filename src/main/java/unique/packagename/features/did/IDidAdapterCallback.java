/*
 * Receives the number whose row delete button was tapped in edit mode.
 */
package unique.packagename.features.did;

public interface IDidAdapterCallback {
  
  public void onNumberToDelete(DidNumber number);
  
}
