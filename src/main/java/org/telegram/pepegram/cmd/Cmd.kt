package org.telegram.pepegram.cmd;

import kotlin.coroutines.Continuation;

import org.telegram.pepegram.Environment;

public interface Cmd {

    /**
     * Java view of a Kotlin suspend function, so it may return a suspension marker rather than a
     * result.
     */
    Object onExecute(Environment environment, Continuation continuation);

}
