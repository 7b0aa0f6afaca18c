/* Stand-in for the web kernel's native library (libxwalkcore): empty, so that
 * System.loadLibrary("xwalkcore") finds a library on this machine. */
