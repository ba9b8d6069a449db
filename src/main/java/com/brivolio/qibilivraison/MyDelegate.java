/*
 * A callback with any number of untyped arguments, run by dialogs and events.
 */
package com.brivolio.qibilivraison;

public interface MyDelegate {
    void execute(Object... params);
}
