/*
 * An empty final class with no members, so it adds no behavior.
 */
package cz.sytanor.asap.comm.client;

public final class SchemaUtils {

}
