/*
 * Empty abstract class with no members, so it cannot be instantiated.
 */
package org.telegram.pepegram;

public abstract class PepeAppUpdateUtils$$ExternalSyntheticApiModelOutline9 {}
