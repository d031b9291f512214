/*
 * Declares an empty public class with no fields or methods.
 */
package in.crossy.daily_crossword;

public class Connection{
}
