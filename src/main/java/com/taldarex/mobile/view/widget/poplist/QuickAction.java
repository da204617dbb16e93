/*
 * Declares an empty class in the pop-up list package.
 */
package com.taldarex.mobile.view.widget.poplist;

public class QuickAction {
}
