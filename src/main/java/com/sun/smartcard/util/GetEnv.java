package com.sun.smartcard.util;

public class GetEnv {
    /**
     * Class constructor.
     * 
     */
    public GetEnv() {
    }

    /**
     * Gets the value of a given environment variable.
     * <p>
     * <b> NOTE: </b>
     * It is best to use the system properties to obtain the user's environment
     * information in a portable manner. This method should only be used when
     * the desired information cannot be obtained through the system properties.
     * To obtain current userid, use the method
     * <pre>
     *          String un = System.getProperty("user.name");
     * </pre>
     * instead of
     * <pre>
     *          String un = getEnv("USER");
     * </pre>
     *
     * @param   envVar the name of the environment variable
     *
     * @return  the value of the environment variable named by
                <code>envVar</code>, as returned by the native library.
     */
    public static String getEnv(String envVar) {
	// The native method below needs the "smartcard" library linked first; calling it unloaded
	// throws UnsatisfiedLinkError.
	if (libraryLoaded == false) { 
	    System.loadLibrary("smartcard"); 
	}
        return getEnvNative(envVar);
    }

    /**
     * Marker to indicate whether shared library "smartcard" is loaded. 
     */
    private static boolean libraryLoaded = false;

    /**
     * Implemented in the "smartcard" native library, so it works only where that library is on the
     * library path.
     */
    private static native String getEnvNative(String envVar);
}
