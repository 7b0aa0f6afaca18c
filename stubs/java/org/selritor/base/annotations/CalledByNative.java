/* Stand-in for the web kernel natives' CalledByNative annotation (not rebuilt): marks methods that native
 * code calls. */
package org.selritor.base.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

@Target(ElementType.METHOD)
public @interface CalledByNative {
}
