/*
 * Empty class with no fields or methods.
 */
package in.mellavo;

public class Connection {
}
