/*
 * Declares an empty class with no fields, methods or explicit supertype.
 */
package cz.sytanor.android.asap.service;

public class SmsReceiver {
}
