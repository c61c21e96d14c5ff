/*
 * Groups the types used across tags. ReadWriteProtection is the per-area rights value that
 * MultiAreaInterface reads and sets.
 */
package com.st.st25sdk;

/**
 * Types shared by the tags.
 */
public class TagHelper {

    /**
     * Read and write rights of a memory area.
     */
    public enum ReadWriteProtection {
        READABLE_AND_WRITABLE,
        READABLE_AND_WRITE_PROTECTED_BY_PWD,
        READ_AND_WRITE_PROTECTED_BY_PWD,
        READ_PROTECTED_BY_PWD_AND_WRITE_IMPOSSIBLE
    }
}
