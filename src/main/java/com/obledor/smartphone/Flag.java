package com.obledor.smartphone;

/**
 * Flags a Message can carry. No flag is defined yet.
 */
public enum Flag {
}
