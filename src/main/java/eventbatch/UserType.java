/*
 * User categories with stable integer ids. fromId maps 1 and 2 to their constants, and any other
 * value, such as 0, 7 or -1, to UNKNOWN.
 */
package eventbatch;

public enum UserType {
    UNKNOWN(0),
    ANONYMOUS(1),
    IDENTIFIED(2);

    private final int id;

    UserType(int id) {
        this.id = id;
    }

    public static UserType fromId(int value) {
        if (value == ANONYMOUS.id) {
            return ANONYMOUS;
        }
        if (value == IDENTIFIED.id) {
            return IDENTIFIED;
        }
        return UNKNOWN;
    }

    public int getId() {
        return this.id;
    }
}
