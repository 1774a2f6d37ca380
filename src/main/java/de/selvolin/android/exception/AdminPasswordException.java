/*
 * Checked exception that carries only a message and exposes a fixed error number of 1.
 */
package de.selvolin.android.exception;

public class AdminPasswordException extends SystemException {

  private static final long serialVersionUID = 1L;

  public static final Integer ERROR_NUMBER = 1;

  public AdminPasswordException(String message) {
    super(message);
  }
}
