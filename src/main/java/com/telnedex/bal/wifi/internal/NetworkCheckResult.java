package com.telnedex.bal.wifi.internal;

import java.util.Hashtable;

/**
 * NetworkCheckResult class
 *
 * This class defines public constants for network check results.
 *
 * Defines a strongly typed constant enumeration.
 *
 */
public final class NetworkCheckResult
{
  /****************************
   * Static Members (Private) *
   ****************************/

  /** The size of the enumeration. */
  private static int mSize = 0;

  /** The next auto-generated ordinal value. */
  private static int mNextOrd = 0;

  /** Hashtable of enumeration members for fast lookup. */
  private static Hashtable mMap = new Hashtable();

  /** The following is the Enumeration */

  /** Network check processing status code: Network checks NOT_RESPONDING . */
  public static final NetworkCheckResult NOT_RESPONDING = new NetworkCheckResult("NOT_RESPONDING");

  /** Network check processing status code: Network checks CLICK_THROUGH_FAILED . */
  public static final NetworkCheckResult CLICK_THROUGH_FAILED = new NetworkCheckResult("CLICK_THROUGH_FAILED");

  /** Network check processing status code: Network checks CLICK_THROUGH_SUCCESS . */
  public static final NetworkCheckResult CLICK_THROUGH_SUCCESS = new NetworkCheckResult("CLICK_THROUGH_SUCCESS");

  /** Network check processing status code: Network checks OPEN . */
  public static final NetworkCheckResult OPEN = new NetworkCheckResult("OPEN");

  /** Network check processing status code: Network checks CLOSED . */
  public static final NetworkCheckResult CLOSED = new NetworkCheckResult("CLOSED");

  /** Network check processing status code: Network checks EXCLUDED_BY_SSID . */
  public static final NetworkCheckResult EXCLUDED_BY_SSID = new NetworkCheckResult("EXCLUDED_BY_SSID");

  /** Network check processing status code: Network checks EXCLUDED_BY_BSSID . */
  public static final NetworkCheckResult EXCLUDED_BY_BSSID = new NetworkCheckResult("EXCLUDED_BY_BSSID");

  /** Network check processing status code: Network checks EXCLUDED_BY_XML . */
  public static final NetworkCheckResult EXCLUDED_BY_XML = new NetworkCheckResult("EXCLUDED_BY_XML");

  /** Network check processing status code: Network checks EXCLUDED_BY_IPDNS . */
  public static final NetworkCheckResult EXCLUDED_BY_IPDNS = new NetworkCheckResult("EXCLUDED_BY_IPDNS");

  /** Network check processing status code: Network checks INPUT_SINGLEFIELD_REQUIRED . */
  public static final NetworkCheckResult INPUT_SINGLEFIELD_REQUIRED = new NetworkCheckResult("INPUT_SINGLEFIELD_REQUIRED");

  /** Network check processing status code: Network checks INPUT_MULTIPLEFIELDS_REQUIRED . */
  public static final NetworkCheckResult INPUT_MULTIPLEFIELDS_REQUIRED = new NetworkCheckResult("INPUT_MULTIPLEFIELDS_REQUIRED");

  /****************************************
   * Instance Members (Effectively final) *
   ****************************************/

  /** The object's identifying string. */
  private final String mLabel;

  /** The object's ordinal value. */
  private final int mOrd;

  /************************
   * Constructors (Inner) *
   ************************/

  /** The constructor used to create predefined objects. */
  private NetworkCheckResult(String label)
  {
    // Ordinals follow declaration order: NOT_RESPONDING is 0, OPEN is 3, CLOSED is 4 and
    // INPUT_MULTIPLEFIELDS_REQUIRED is 10, so size() returns 11.
    this(label, mNextOrd);
  }

  /** Common constructor. */
  private NetworkCheckResult(String label, int ord)
  {
    mLabel = label;
    mOrd = ord;
    ++mSize;
    // The next ordinal is one past this object's, not past the highest one used so far.
    mNextOrd = mOrd + 1;
    // mSize, mNextOrd and mMap are declared above the constants so that they are initialized
    // before these constructors run. Moving them below would leave mMap null here and reset the
    // counters to 0 afterwards. A duplicate label would replace the earlier map entry while mSize
    // still counts both.
    mMap.put(label, this);
  }

  /**
   * Returns the NetworkCheckResult object with which the indicated String is associated.
   *
   * @param label Identifying string to look up
   *
   * @return Corresponding NetworkCheckResult object, or null if there is
   * no associated NetworkCheckResult object.
   */
  public static NetworkCheckResult get(String label)
  {
    // The lookup is exact and case-sensitive. An unknown label returns null, while a null label
    // makes Hashtable throw NullPointerException.
    return (NetworkCheckResult)mMap.get(label);
  }

  /**
   * Returns the size of the enumeration.
   *
   * @return the size of the enumeration
   */
  public static int size()
  {
    return mSize;
  }

  /**
   * Clone is overriden to prevent cloning of the NetworkCheckResult object.
   *
   * @return never returns normally.
   *
   * @throws CloneNotSupportedException is always thrown.
   */
  protected final Object clone()
    throws CloneNotSupportedException
  {
    // Blocking clone keeps each constant the sole instance, which is what lets callers compare
    // results with ==.
    throw new CloneNotSupportedException();
  }

  /**
   * Returns an implementation dependent ordinal value for this object type.
   *
   * @return ordinal value
   */
  public final int ord()
  {
    return mOrd;
  }

  /**
   * Returns a string representation of this object.
   *
   * @return string representation of this object
   */
  public final String toString()
  {
    // The label equals the constant's name, and FreeConnecter matches on its "EXCLUDED_BY" prefix,
    // so changing a label changes behaviour.
    return mLabel;
  }
}
