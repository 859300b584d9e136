package com.sun.smartcard;

/**
 * This Class is used by card to supply information about the logged-in user. 
 */

public class UserInfo {
  private String type;		// e.g. "Unix password" or "PIN"
  private String name;		// e.g. username, display name...

  /**
   * Both arguments must be non-null, since new String(null) throws NullPointerException.
   */
  public UserInfo(String t, String n) {
    type = new String(t);
    name = new String(n);
  }

  public UserInfo() { this("",""); }

  public String getType() { return type; }

  public String getName() { return name; }

  /**
   * Each field ends in a newline: ("PIN","bob") gives "PIN\nbob\n".
   */
  public String toString() {
    return new String(type + "\n" + name + "\n");
  }

}
