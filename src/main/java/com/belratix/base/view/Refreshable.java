/*
 * A type with one method, refresh, called to bring it up to date.
 */
package com.belratix.base.view;

public interface Refreshable {
    void refresh();
}
