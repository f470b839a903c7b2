// Stand-in for the host CA product: generates random passwords.
package org.veldenex.util.passgen;

import java.security.SecureRandom;

/**
 * Generates random passwords of printable ASCII characters.
 */
public final class PasswordGeneratorFactory {

    public static final String PASSWORDTYPE_ALLPRINTABLE = "PWGEN_ALLPRINTABLE";

    private static final SecureRandom random = new SecureRandom();

    private PasswordGeneratorFactory() {
    }

    /** @return the generator of the type; only {@link #PASSWORDTYPE_ALLPRINTABLE} is known */
    public static PasswordGeneratorFactory getInstance(final String type) {
        if (!PASSWORDTYPE_ALLPRINTABLE.equals(type)) {
            throw new IllegalArgumentException("Unknown password type " + type);
        }
        return new PasswordGeneratorFactory();
    }

    /** @return a password of minLength to maxLength characters from '!' to '~' */
    public String getNewPassword(final int minLength, final int maxLength) {
        final int length = minLength + random.nextInt(maxLength - minLength + 1);
        final StringBuilder password = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            password.append((char) ('!' + random.nextInt('~' - '!' + 1)));
        }
        return password.toString();
    }
}
