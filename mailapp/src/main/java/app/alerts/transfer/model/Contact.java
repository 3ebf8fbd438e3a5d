/*
 * Immutable name and address pair, with no checks on either value.
 */
package app.alerts.transfer.model;

import java.io.Serializable;

/**
 * A name and e-mail address: the token of the address fields of the e-mail composer.
 * Serializable, so the token view keeps its tokens across recreation.
 */
public class Contact implements Serializable {

    private final String name;
    private final String email;

    public Contact(String name, String email) {
        this.name = name;
        this.email = email;
    }

    public String getName() {
        return name;
    }

    public String getEmail() {
        return email;
    }

    @Override
    public String toString() {
        // Renders the name, a space, then the address in angle brackets; a null part prints as
        // null.
        return name + " <" + email + ">";
    }
}
