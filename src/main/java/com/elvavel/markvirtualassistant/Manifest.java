package com.elvavel.markvirtualassistant;

/**
 * Empty holder. Its constant lives in Manifest$permission.
 */
public final class Manifest {
}
