/*
 * Declares an empty public class with no fields, constructors or methods.
 */
package app.device.config;

public class ReservedHolder {


}
