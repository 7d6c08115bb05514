/*
 * A mutable pair of two strings, a label and its value.
 */
package com.wellaren.model;

public class LabelValue {
    public String label;
    public String value;
}
