/*
 * Declares an empty class with no fields or methods.
 */
package com.taldarex.mobile.mip.utils;

public class Microblogging {
}
