/*
 * Declares an ARButton subclass that adds no members of its own.
 */
package com.cysavan.arview;

public class ARTargetWeb extends ARButton{
}
