/*
 * Declares an empty class with no fields or methods.
 */
package com.solsara.lighting.UI.view;

public class ChildFirstView {
}
