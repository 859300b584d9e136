/*
 * Writes debug lines of the form "SCF: class.method info" when debugging is on. The first
 * successful createLogger call reads the settings once and they are kept from then on. If
 * SCF_DEBUG_FILE is set, output goes to that file and debugging is switched on. Otherwise the
 * boolean property SCF_DEBUG decides, and output goes to standard output.
 */
package com.sun.smartcard.scf;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;

class Logger {
            
    private static boolean initialized = false;
    private static PrintStream printStream = System.out;
    private static boolean debug = false;

    static Logger createLogger(String className) {
	try {
	    if (!initialized) {
		String fileName = System.getProperty("SCF_DEBUG_FILE");
		if (fileName == null) {
		    debug = Boolean.getBoolean("SCF_DEBUG");
		}
		else {
		    File file = new File(fileName);
		    // If the file cannot be created or opened, the error is printed, initialized stays
		    // false and debugging stays off, so the next createLogger call tries again.
		    file.createNewFile();
		    printStream = new PrintStream(new FileOutputStream(file));
		    debug = true;
		}
		initialized = true;
	    }
	}
	catch (FileNotFoundException e) { e.printStackTrace(); }
	catch (IOException e) { e.printStackTrace(); }
	return new Logger(className);
    }
    
    private final String className;
    
    private Logger(String name) {
        className = name;
    }

    void log(String method, String debugInfo) {
	if(debug) {
	    printStream.println("SCF: " + className + "." + method + " " + debugInfo);
        }
    }
}
