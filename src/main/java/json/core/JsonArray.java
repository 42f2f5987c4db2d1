package json.core;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A class representing an array type in Json. An array is a list of Json
 * elements each of which can be of a different type. This is an ordered list,
 * meaning that the order in which elements are added is preserved. A
 * {@code null} element is stored as {@link JsonNull#INSTANCE}. The iteration
 * order is the same as the insertion order.
 * 
 */
public final class JsonArray extends JsonElement implements Iterable<JsonElement> {
  /**
   * Never holds null, because add stores JsonNull.INSTANCE instead.
   */
  private final List<JsonElement> elements;

  /**
   * Creates an empty JsonArray.
   */
  public JsonArray() {
    elements = new ArrayList<JsonElement>();
  }

  /**
   * Adds the specified member to self.
   * 
   * @param element the member to add.
   */
  public void add(JsonElement element) {
    if (element == null) {
      element = JsonNull.INSTANCE;
    }
    elements.add(element);
  }

  /**
   * Returns the number of elements in the array.
   * 
   * @return the number of elements in the array.
   */
  public int size() {
    return elements.size();
  }

  /**
   * Returns an iterator to navigate the elements of the array. Since the array
   * is an ordered list, the iterator navigates the elements in the order they
   * were inserted.
   * 
   * @return an iterator to navigate the elements of the array.
   */
  public Iterator<JsonElement> iterator() {
    // The ArrayList iterator supports remove, which removes from this array.
    return elements.iterator();
  }

  /**
   * Returns the i-th element of the array.
   * 
   * @param i the index of the element that is being sought.
   * @return the element present at the i-th index.
   * @throws IndexOutOfBoundsException if {@code i} is negative or greater than
   *         or equal to the {@link #size()} of the array.
   */
  public JsonElement get(int i) {
    return elements.get(i);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Number getAsNumber() {
    // Getters unwrap a single-element array, so [5] reads as 5. An empty or longer array throws
    // IllegalStateException.
    if (elements.size() == 1) {
      return elements.get(0).getAsNumber();
    }
    throw new IllegalStateException();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getAsString() {
    if (elements.size() == 1) {
      return elements.get(0).getAsString();
    }
    throw new IllegalStateException();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public double getAsDouble() {
    if (elements.size() == 1) {
      return elements.get(0).getAsDouble();
    }
    throw new IllegalStateException();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public long getAsLong() {
    if (elements.size() == 1) {
      return elements.get(0).getAsLong();
    }
    throw new IllegalStateException();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public int getAsInt() {
    if (elements.size() == 1) {
      return elements.get(0).getAsInt();
    }
    throw new IllegalStateException();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean getAsBoolean() {
    if (elements.size() == 1) {
      return elements.get(0).getAsBoolean();
    }
    throw new IllegalStateException();
  }

  @Override
  public boolean equals(Object o) {
    // Equal only when elements match pairwise in order, so [1,2] and [2,1] differ.
    return (o == this) || (o instanceof JsonArray && ((JsonArray) o).elements.equals(elements));
  }

  @Override
  public int hashCode() {
    // Consistent with equals, since both rely on the list.
    return elements.hashCode();
  }
}
