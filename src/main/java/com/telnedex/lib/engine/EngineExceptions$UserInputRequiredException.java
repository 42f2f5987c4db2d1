package com.telnedex.lib.engine;

public final class EngineExceptions$UserInputRequiredException extends EngineExceptions$EngineException {
  /**
   * Set only by the constructor; this class has no setter.
   */
  private boolean mMultipleFields = false;

  public EngineExceptions$UserInputRequiredException(boolean isMultipleFields) {
    super("Not connected to vpn", EngineExceptions$ExceptionCodes.mUserInputRequiredError);
    mMultipleFields = isMultipleFields;
  }

  /**
   * Returns the flag given at construction.
   */
  public final boolean multipleFields() {
    return mMultipleFields;
  }
}
