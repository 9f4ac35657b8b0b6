/*
 * Declares an ARButton subtype that adds no fields or methods.
 */
package com.bradelix.arview;

public class ARTargetWeb extends ARButton {
}
