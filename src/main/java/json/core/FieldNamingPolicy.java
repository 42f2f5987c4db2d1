package json.core;

import java.lang.reflect.Field;
import java.util.Locale;

/**
 * An enumeration that defines a few standard naming conventions for JSON field names.
 */
public enum FieldNamingPolicy implements FieldNamingStrategy {

  /**
   * Using this naming policy leaves the field name as is.
   */
  IDENTITY() {
    public String translateName(Field f) {
      return f.getName();
    }
  },

  /**
   * Using this naming policy with Json will modify the field name from its native java style
   * (camel case) to a Json style (upper camel case) for serialization and deserialization.
   * Below are a few examples of the format of conversion from native java style to Json:
   *
   * <ul>
   *   <li>someFieldName ---&gt; SomeFieldName</li>
   *   <li>_someFieldName ---&gt; _SomeFieldName</li>
   * </ul>
   *
   */
  UPPER_CAMEL_CASE() {
    // Copies leading non-letters, then uppercases the first letter. A name whose first letter is
    // already a capital is returned unchanged. The scan stops at the last character, so a name
    // such as "_1" comes back as is.
    public String translateName(Field f) {
      String name = f.getName();
      int i = 0;
      StringBuilder fieldNameBuilder = new StringBuilder();
      char firstCharacter = name.charAt(i);
      while (i < name.length() - 1 && !Character.isLetter(firstCharacter)) {
        fieldNameBuilder.append(firstCharacter);
        ++i;
        firstCharacter = name.charAt(i);
      }

      if (i == name.length()) {
        return fieldNameBuilder.toString();
      }

      if (!Character.isUpperCase(firstCharacter)) {
        char modifiedChar = Character.toUpperCase(firstCharacter);
        fieldNameBuilder.append(i + 1 < name.length() ? modifiedChar + name.substring(i + 1)
                : modifiedChar);
        return fieldNameBuilder.toString();
      }
      return name;
    }
  },

  /**
   * Using this naming policy with Json will modify the field name from its native java style
   * (camel case) to a Json style (upper camel case with spaces) for serialization and deserialization.
   * Below are a few examples of the format of conversion from native java style to Json:
   *
   * <ul>
   *   <li>someFieldName ---&gt; Some Field Name</li>
   *   <li>_someFieldName ---&gt; _Some Field Name</li>
   * </ul>
   *
   */
  UPPER_CAMEL_CASE_WITH_SPACES() {
    public String translateName(Field f) {
      String name = f.getName();
      StringBuilder translation = new StringBuilder();
      // A space goes before every capital except at the very start, so "someFieldName" becomes
      // "some Field Name" before capitalizing.
      for (int i = 0; i < name.length(); i++) {
        char character = name.charAt(i);
        if (Character.isUpperCase(character) && translation.length() != 0) {
          translation.append(" ");
        }
        translation.append(character);
      }
      name = translation.toString();

      // Same capitalizing step as UPPER_CAMEL_CASE, applied to the spaced name.
      int i = 0;
      StringBuilder fieldNameBuilder = new StringBuilder();
      char firstCharacter = name.charAt(i);
      while (i < name.length() - 1 && !Character.isLetter(firstCharacter)) {
        fieldNameBuilder.append(firstCharacter);
        ++i;
        firstCharacter = name.charAt(i);
      }

      if (i == name.length()) {
        return fieldNameBuilder.toString();
      }

      if (!Character.isUpperCase(firstCharacter)) {
        char modifiedChar = Character.toUpperCase(firstCharacter);
        fieldNameBuilder.append(i + 1 < name.length() ? modifiedChar + name.substring(i + 1)
                : modifiedChar);
        return fieldNameBuilder.toString();
      }
      return name;
    }
  },

  /**
   * Using this naming policy with Json will modify the field name from its 
   * camel cased name as specified in the Java source code to a lower case
   * name separated by underscores. For example, {@code someFieldName} 
   * would be translated to the Json form {@code some_field_name}. If the field
   * starts with underscores they will be preserved in the output name.
   */
  LOWER_CASE_WITH_UNDERSCORES() {
    public String translateName(Field f) {
      String name = f.getName();
      StringBuilder translation = new StringBuilder();
      // Consecutive capitals each get a separator, so "URLValue" becomes "u_r_l_value".
      for (int i=0; i<name.length(); i++) {
        char character = name.charAt(i);
        if (Character.isUpperCase(character) && translation.length() != 0) {
          translation.append("_");
        }
        translation.append(character);
      }
      // Locale.ENGLISH keeps the result independent of the device locale, such as the Turkish
      // dotless i.
      return translation.toString().toLowerCase(Locale.ENGLISH);
    }
  },

  /**
   * Using this naming policy with Json will modify the field name from its
   * camel cased name as specified in the Java source code to a lower case name
   * separated by dashes. For example, {@code someFieldName}
   * would be translated to the Json form {@code some-field-name}. If the field
   * starts with one or more underscores, they will be preserved in the output
   * name.
   */
  LOWER_CASE_WITH_DASHES() {
    public String translateName(Field f) {
      String name = f.getName();
      StringBuilder translation = new StringBuilder();
      for (int i = 0; i < name.length(); i++) {
        char character = name.charAt(i);
        // A capital in first position gets no dash, so "Value" gives "value".
        if (Character.isUpperCase(character) && translation.length() != 0) {
          translation.append("-");
        }
        translation.append(character);
      }
      return translation.toString().toLowerCase(Locale.ENGLISH);
    }
  }
}
