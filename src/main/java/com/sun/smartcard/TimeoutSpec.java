package com.sun.smartcard;

/**
 * Class representing timeout intervals.
 *
 */

public class TimeoutSpec {
    /**
     * A bit in flags. If it is set, a wait makes a single request instead of going through the
     * blocking, retrying sync path.
     */
    public static final int NO_BLOCK = 1;

    private int flags;
    private int timeout;

    /**
     * Default flags and timeout values. blocking and no timeout.
     * */
    public TimeoutSpec() {
	flags = 0; /*normal block*/
	timeout = 0; /*no timeout*/
    }
    
    /**
     * No range checks. Flags 0 with timeout 0 selects the blocking sync path.
     */
    public TimeoutSpec(int fl, int to) {
      flags = fl;
      timeout = to;
    }

    public int getFlags() {
	return flags;
    }

    public int getTimeout() {
	return timeout;
    }

    /**
     * Flags 1 and timeout 30 give "1\n30".
     */
    public String toString() {
      return new String(flags + "\n" + timeout);
    }
}
