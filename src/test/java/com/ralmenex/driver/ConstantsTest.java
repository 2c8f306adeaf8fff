/*
 * Checks the round trip through Constants with a non-ASCII password, and checks that anything else
 * decrypts to an empty string.
 */
package com.ralmenex.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ConstantsTest {

    @Test
    public void whatEncryptStoresDecryptsOnlyWithTheSameImei() {
        String hash = Constants.encrypt("pässword 1", "356938035643809");

        assertNotEquals("pässword 1", hash);
        assertEquals("pässword 1", Constants.decrypt(hash, "356938035643809"));
        // An IMEI that differs only in its last digit derives another key, so the tag check fails.
        assertEquals("", Constants.decrypt(hash, "356938035643810"));
    }

    @Test
    public void decryptGivesNothingForWhatItCannotRead() {
        assertEquals("", Constants.decrypt("", "356938035643809"));
        // Spaces and ! are not Base64, so decoding throws and the exception is caught.
        assertEquals("", Constants.decrypt("not base64 at all!", "356938035643809"));
        assertEquals("", Constants.decrypt("AAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA", "356938035643809"));
    }
}
