/*
 * Declares two checks for skipping a field or a class.
 */
package json.core;

public interface Exclusion {

  public boolean skipField();
  
  public boolean skipClass();

}
