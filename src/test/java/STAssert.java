/*
 * Checks that a call throws an STException and that its error code is the expected one, failing
 * the test otherwise.
 */
import com.st.st25sdk.STException;
import org.junit.function.ThrowingRunnable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

/**
 * Assertion on the error code of an STException.
 */
class STAssert {

    static void assertError(STException.STExceptionCode code, ThrowingRunnable call) {
        assertEquals(code, assertThrows(STException.class, call).getError());
    }
}
