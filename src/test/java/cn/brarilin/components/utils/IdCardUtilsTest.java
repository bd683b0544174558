package cn.brarilin.components.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The field checks that sign-up and reset rest on. */
public class IdCardUtilsTest {
    @Test
    public void idCardNeedsItsDateAndCheckCharacter() {
        assertTrue(IdCardUtils.checkIDCard("11010519491231002X"));
        assertFalse(IdCardUtils.checkIDCard("110105194912310021"));
        assertFalse(IdCardUtils.checkIDCard("110105194913310023"));
        assertFalse(IdCardUtils.checkIDCard("1101051949123100"));
        assertTrue(IdCardUtils.checkIDCard("110105491231002"));
        assertEquals("11010519491231002X", IdCardUtils.getNewIDCard("110105491231002"));
    }

    @Test
    public void aLetterInTheDigitsIsNoIdCard() {
        assertFalse(IdCardUtils.checkIDCard("1101051949123100aX"));
        assertFalse(IdCardUtils.checkIDCard("11010549123100a"));
    }

    @Test
    public void phoneAndEmail() {
        assertFalse(IdCardUtils.isCellPhone("1380013800a"));
        assertFalse(IdCardUtils.isEmail("@example.org"));
    }
}
