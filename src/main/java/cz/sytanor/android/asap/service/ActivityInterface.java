/*
 * Single-method callback contract for cancelling an action given its long id.
 */
package cz.sytanor.android.asap.service;

public interface ActivityInterface {
    void doCancelAction(long actionId);
}
